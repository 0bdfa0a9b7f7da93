package com.zalvidor.emdk.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Static wrappers around XmlWriter. A public method returns null when the document is null or not
 * valid, and any exception is swallowed into the same null, so callers cannot tell a miss from a
 * failure.
 */
public class XmlUtils {
	public static XmlDocument insertNode(XmlDocument xmlDocument, String contextType, XmlDocument child) {
		XmlDocument xmlDoc = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				xmlDoc = xmlWriter.replaceContent(contextType, child);
			}
		} catch (Exception e) {
		}
		
		return xmlDoc;
	}
	
	public static String getAttributeValue(XmlDocument xmlDocument, String searchName, String targetType) {
		String attribute = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				attribute = xmlWriter.getAttributeValue(xmlDocument, searchName, targetType);
			}
		} catch (Exception e) {
		}
		
		return attribute;
	}
	
	public static String renderWithValuesIf(XmlDocument xmlDocument, String childName, String identifier, String helper, String resolved) {
		String xml = null;
		
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				xml = xmlWriter.renderWith(xmlDocument, childName, identifier, helper, resolved);
			}
		} catch (Exception e) {
		}
		
		return xml;
	}
	
	public static String buildDocumentString(XmlDocument xmlDocument, String root, String content, String[] contentTypes, String[] targets, String[] leafValues) {
		String xml = null;
		try {
			// A null document asks for a new one: the header, the single built element, then the
			// footer.
			if (xmlDocument == null) {
				String docStr = XmlDocument.xmlHeader();
				docStr += buildElementString(root, content, contentTypes, targets, leafValues);
				docStr += XmlDocument.xmlFooter();
				xml = docStr;
			} else {
				if (xmlDocument != null && xmlDocument.isValid()) {
					String str = xmlDocument.toXml(false);
					String body = buildElementString(root, content, contentTypes, targets, leafValues);
					// Cuts the text at its last '<', which drops the final closing tag, then
					// appends the new element and the footer, so the element becomes the last
					// child. If the text holds no '<', substring throws and null is returned.
					xml = str.substring(0, str.lastIndexOf("<")) + body + XmlDocument.xmlFooter();
				}
			}
		} catch (Exception e) {
		}
		
		return xml; 
	}
	
	public static String applyReplacements(XmlDocument xmlDocument, String[] targets, String[] replacements) {
		String xml = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				xml = xmlWriter.applyReplacements(targets, replacements);
			} 
		} catch (Exception e) {
		}
		
		return xml;
	}
	
	/**
	 * The three arrays are parallel: entry i of each describes one parameter. Unequal lengths
	 * yield "", and a null array yields null.
	 */
	private static String buildElementString(String character, String content, String[] contentTypes, String[] targets, String[] leafValues) {
		String node = null;
		try {
			StringBuilder builder = new StringBuilder();
			if (contentTypes.length == targets.length && leafValues.length == contentTypes.length && leafValues.length == targets.length) {
				if (content != null) {
					builder.append(XmlDocument.openElementWithDesc(character, null, content));
				} else {
					builder.append(XmlDocument.openElement(character));
				}
				
				for (int index = 0; index < contentTypes.length; index++) {
					// A null leaf value emits the parameter without a description.
					if (leafValues[index] == null) {
						builder.append(XmlDocument.attribute(contentTypes[index], targets[index]));
					} else {
						builder.append(XmlDocument.attributeWithDesc(contentTypes[index], targets[index], leafValues[index]));
					}
				}

				if (content != null) {
					builder.append(XmlDocument.closeDescElement());
				} else {
					builder.append(XmlDocument.closeEmptyElement());
				}
				
				return builder.toString();
			}
			node = "";
		} catch (Exception e) {
		}
		
		return node;
	}
	
	public static String[] getCharacteristicQueries(XmlDocument xmlDocument) {
		String[] searchTargets = null;
		
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				searchTargets = xmlWriter.getNodeNames();
			}
		} catch (Exception e) {
		}
		
		return searchTargets;
	}
	
	public static String[] getAttributeNames(XmlDocument xmlDocument, String character) {
		String[] attributes = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				attributes = xmlWriter.getLeafNames(xmlDocument, character);
			}
		} catch (Exception e) {
		}
		
		return attributes;
	}
	
	public static XmlDocument getChildDocument(XmlDocument xmlDocument, String characteristicType, String parametertypeName ) {
		XmlDocument xmlDoc = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				xmlDoc = xmlWriter.buildDocument(xmlDocument, characteristicType, parametertypeName);
			}
		} catch (Exception e) {
		}
		
		return xmlDoc;
	}
	
	public static XmlDocument buildDocument(XmlDocument xmlDocument, String rootType, String value, String[] contentTypes, String[] parameters, String[] values) {
		XmlDocument xmlDoc = null;
		try {
			// Unlike the other wrappers, this one accepts a null document and starts a fresh one.
			if (xmlDocument == null || xmlDocument.isValid()) {
				String docString = buildDocumentString(xmlDocument, rootType, value, contentTypes, parameters, values);
				XmlDocument tmpDoc = new XmlDocument(docString);
				// The built text is kept only if it parses back into a valid document.
				if (tmpDoc != null && tmpDoc.isValid()) {
					xmlDoc = tmpDoc;
				}
			} 
		} catch (Exception e) {
		}
		
		return xmlDoc;
	}
	
	public static String[] findAttributeValue(XmlDocument xmlDocument, String rootType) {
		String[] values = null;
		try {
			ArrayList<String> valueList = new ArrayList<String>();
			if (xmlDocument == null || !xmlDocument.isValid()) {
				return values;
			}

			// Only the first element whose name matches, ignoring case, is read. Null means
			// nothing matched; an empty array means a match with no "parm" children.
			Node element = xmlDocument.firstElement(null);
			while (element != null) {
				if (xmlDocument.nodeName(element).equalsIgnoreCase(rootType)) {
					Node childElement = xmlDocument.firstChildElement(element);

					while (childElement != null) {
						if (xmlDocument.isParameter(childElement) && childElement.getLocalName().equals("parm")) {
							valueList.add(xmlDocument.parameterName(childElement));
						} 
						childElement = xmlDocument.nextChildElement(childElement);
					}
					
					values = (String[]) valueList.toArray(new String[valueList.size()]);
					
					return values;
				} 
				
				element = xmlDocument.nextElement(element);
			}
		} catch (Exception e) {
		}
		
		return values;
	}
	
	public static String[] getChildNames(XmlDocument xmlDocument, String contentRoot) {
		String[] documentContext = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				documentContext = xmlWriter.getChildNames(contentRoot);
			}
		} catch (Exception e) {
		}
		
		return documentContext;
	}
	
	public static XmlDocument setAttribute(XmlDocument xmlDocument, String selector, String newValue) {
		XmlDocument xmlDoc = null;
	    
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				xmlDoc = xmlWriter.setAttribute(selector, newValue);
			}
		} catch (Exception e) {
		}
		
	    return xmlDoc;	
	}
	
	public static String[] getChildXml(XmlDocument xmlDocument, String alias) {
		String[] children = null;
		
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				children = xmlWriter.getChildXml(alias);
			}
		} catch (Exception e) {
		}
		
		return children;
	}
	
	public static String getElementText(XmlDocument xmlDocument, String XML_TAG_PROFILE) {
		String evaluated = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				evaluated = xmlWriter.getElementText(XML_TAG_PROFILE);
			}
		} catch (Exception e) {
		}
		
		return evaluated;
	}
}
