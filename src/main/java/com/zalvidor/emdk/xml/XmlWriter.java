/*
 * Rebuilds or queries one XmlDocument, held in a field every method shares, by walking its
 * top-level elements from firstElement(null) through nextElement. Rewriting methods wrap each
 * top-level element in an XmlElement and concatenate the rendered text between the document header
 * and footer; some parse that text into a new XmlDocument, others return it as a string. Query
 * methods stop at the first element whose name matches ignoring case. Methods that take their own
 * XmlDocument argument work on that argument, which hides the field.
 */
package com.zalvidor.emdk.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class XmlWriter {
	/**
	 * Package-visible so XmlElement can query nodes through its owner writer.
	 */
	XmlDocument xmlDocument;
	
	public XmlWriter(XmlDocument doc) {
		try {
			xmlDocument = doc;
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
	/**
	 * Top-level elements are rendered with renderTo, which matches identifier case-sensitively,
	 * unlike the lookups below. A null data returns this document itself without a rebuild; a null
	 * field gives null.
	 */
	public XmlDocument replaceContent(String identifier, XmlDocument data) {
		XmlDocument document = null;
		
		try {
			if (xmlDocument != null) {
				if (data != null) {
					String xmlBuilder = "";
					
					xmlBuilder = xmlBuilder + XmlDocument.xmlHeader();
					Node element = xmlDocument.firstElement(null);
					while (element != null) {
						XmlElement profileElement = new XmlElement(this, element);
						String rendered = profileElement.renderTo(identifier, data);
						xmlBuilder = xmlBuilder + rendered;
						element = xmlDocument.nextElement(element);
					}
					xmlBuilder = xmlBuilder + XmlDocument.xmlFooter();

					document = new XmlDocument(xmlBuilder);
				} else {
					document = xmlDocument;
				}
			}
		} catch (Exception e) {
		}
		
		return document;
	}
	
	/**
	 * Every top-level element is copied by serialize(null, null), which alters nothing itself;
	 * each element whose name matches alias ignoring case first gets value as its prefix, so
	 * several matches all change.
	 */
	public XmlDocument setAttribute(String alias, String value) {
		XmlDocument document = null;
		
		try {
			if (xmlDocument != null) {
				String xmlBuilder = "";
				
				xmlBuilder = xmlBuilder + XmlDocument.xmlHeader();
				Node element = xmlDocument.firstElement(null);
				while (element != null) {
					XmlElement profileElement = new XmlElement(this, element);
					
					String elementName = xmlDocument.nodeName(element);
					if (elementName.equalsIgnoreCase(alias)) {
						profileElement.setPrefix(value);
					}
					
					String rendered = profileElement.serialize(null, null);
					xmlBuilder = xmlBuilder + rendered;
					element = xmlDocument.nextElement(element);
				}
				xmlBuilder = xmlBuilder + XmlDocument.xmlFooter();

				document = new XmlDocument(xmlBuilder);
			}
		} catch (Exception e) {
		}
		
		return document;
	}
	
	/**
	 * Returns null when no top-level element matches, and an empty string when one matches without
	 * a matching parameter.
	 */
	public String getAttributeValue(XmlDocument xmlDocument, String searchName, String targetType) {
		String attribute = null;
		
		try {
			if (xmlDocument == null) {
				return attribute;
			}
			
			Node element = xmlDocument.firstElement(null);
			while (element != null) {
				String characteristicName = xmlDocument.nodeName(element);
				if (characteristicName.equalsIgnoreCase(searchName)) {
					Node nextElement = xmlDocument.firstChildElement(element);
					attribute = "";
					
					// The loop does not stop at a hit, so the last parameter with that name wins. A
					// parm-query holds no value and is passed over.
					while (nextElement != null) {
						if (xmlDocument.isParameter(nextElement) && !xmlDocument.isRaw(nextElement)) {
							String nodeName = xmlDocument.parameterName(nextElement);
							if (nodeName.equalsIgnoreCase(targetType)) {
								attribute = xmlDocument.parameterValue(nextElement);
							}
						}
						nextElement = xmlDocument.nextChildElement(nextElement);
					}
					
					return attribute;
				}
				
				element = xmlDocument.nextElement(element);
			}
		} catch (Exception e) {
		}
		
		return attribute;
	}
	
	/**
	 * Works on the argument document: elements named searchName, ignoring case, go through
	 * renderSelected and all others through a plain serialize copy. The text is returned without
	 * being parsed.
	 */
	public String setParamError(XmlDocument xmlDocument, String searchName, String targetType, String helper, String resolved) {
		String xml = null;
		
		try {
			String str = XmlDocument.xmlHeader();
			
			Node element = xmlDocument.firstElement(null);
			while (element != null) {
				String str3 = "";
				
				String nodeName = xmlDocument.nodeName(element);
				if (nodeName.equalsIgnoreCase(searchName)) {
					XmlElement renderElement = new XmlElement(this, element);
					str3 = renderElement.renderSelected(targetType, helper, resolved);
				} else {
					XmlElement serializeElement = new XmlElement(this, element);
					str3 = serializeElement.serialize(null, null);
				}
				
				str = str + str3;
				element = xmlDocument.nextElement(element);
			}
			
			xml = str + XmlDocument.xmlFooter();
		} catch (Exception e) {
		}
		
		return xml;
	}
	
	/**
	 * Works on the document's text rather than its nodes: each target's escaped form is used as a
	 * String.replaceAll pattern and replaced by attribute(target, replacement), in array order, so
	 * a later pair sees the output of earlier ones. Arrays of different lengths give null.
	 */
	public String applyReplacements(String[] targets, String[] replacements) {
		String result = null;
		
		try {
			if (xmlDocument != null && targets.length == replacements.length) {
				String xml = xmlDocument.toString();
				for (int index = 0; index < targets.length; index++) {
					xml = xml.replaceAll(XmlDocument.escape(targets[index]), XmlDocument.attribute(targets[index], replacements[index]));
				}
				result = xml;
			}
		} catch (Exception e) {
		}
		
		return result;
	}
	
	
	/**
	 * A document with no elements gives null rather than an empty array.
	 */
	public String[] getNodeNames() {
		String[] nodeNames = null;
		
		try {
			ArrayList<String> names = new ArrayList<String>();
			
			if (xmlDocument != null) {
				Node node = xmlDocument.firstElement(null);
				if (node != null) {
					
					while (node != null) {
						String nodeName = xmlDocument.nodeName(node);
						names.add(nodeName);	
						
						node = xmlDocument.nextElement(node);
					}
					
					nodeNames = names.toArray(new String[names.size()]);
				}
			}
		} catch (Exception e) {
		}
		
		return nodeNames;
	}
	
	public String[] getQueryParamNames(XmlDocument xmlDocument, String search) {
		String[] leaf = null;
		
		try {
			Node element = xmlDocument.firstElement(null);
			while (element != null) {
				String nodeName = xmlDocument.nodeName(element);
				
				if (nodeName.equalsIgnoreCase(search)) {
					XmlElement xmlElement = new XmlElement(this, element);
					leaf = xmlElement.getParameterNames();
					
					return leaf;
				}
				
				element = xmlDocument.nextElement(element);
			}
		} catch (Exception e) {
		}
		
		return leaf;
	}
	
	public String[] getChildNames(String tokenValue) {
		String[] children = null;
		
		try {
			if (xmlDocument != null) {
				Node element = xmlDocument.firstElement(null);
				
				while (element != null) {
					String nodeName = xmlDocument.nodeName(element);
					if (nodeName.equalsIgnoreCase(tokenValue)) {
						XmlElement xmlElement = new XmlElement(this, element);
						children = xmlElement.getChildNames();
						
						return children;
					}
					
					element = xmlDocument.nextElement(element);
				}
			}
		} catch (Exception e) {
		}
		
		return children;
	}
	
	/**
	 * Children are serialized with a null token and branch, so each string is a plain copy.
	 */
	public String[] getChildXml(String alias) {
		String[] xmlValue = null;
		
		try {
			Node element = xmlDocument.firstElement(null);
			
			while (element != null) {
				String nodeName = xmlDocument.nodeName(element);
				if (nodeName.equalsIgnoreCase(alias)) {
					XmlElement xmlElement = new XmlElement(this, element);
					xmlValue = xmlElement.renderChildren(null, null);
					
					return xmlValue;
				}
				
				element = xmlDocument.nextElement(element);
			}
		} catch (Exception e) {
		}
		
		return xmlValue;
	}
	
	/**
	 * Each element matching identifier ignoring case gets value as its description through
	 * serialize, and the resulting text is parsed into a new document.
	 */
	public XmlDocument setCharacteristicError(XmlDocument xmlDocument, String identifier, String value) {
		XmlDocument xmlDoc = null;
		
		try {
			String xmlString = buildDocumentXml(xmlDocument, identifier, value);
			xmlDoc = new XmlDocument(xmlString);
		} catch (Exception e) {
		}
		
		return xmlDoc;
	}
	
	/**
	 * The version is the matched element's prefix as read by the XmlElement constructor.
	 */
	public String getVersion(String content) {
		String xmlElement = null;
		
		try {
			Node element = xmlDocument.firstElement(null);
			
			while (element != null) {
				String characteristicName = xmlDocument.nodeName(element);
				if (characteristicName.equalsIgnoreCase(content)) {
					XmlElement profileElement = new XmlElement(this, element);
					xmlElement = profileElement.getPrefix();
					return xmlElement;
				}
				
				element = xmlDocument.nextElement(element);
			}
		} catch (Exception e) {
		}
		
		return xmlElement;
	}
	
	/**
	 * Any exception, such as one from a null argument document, gives null.
	 */
	public String buildDocumentXml(XmlDocument xmlDocument, String identifier, String value) {
		String xml = null;
		
		try {
			String docStr = XmlDocument.xmlHeader();
			Node element = xmlDocument.firstElement(null);
			
			while (element != null) {
				XmlElement profileElement = new XmlElement(this, element);
				String str3 = profileElement.serialize(identifier, value);
				docStr += str3;
				element = xmlDocument.nextElement(element);
			}
			
			docStr += XmlDocument.xmlFooter();
			xml = docStr;
		} catch (Exception e) {
		}
		
		return xml;
	}
}
