/*
 * Static entry points over an XmlDocument. Most methods return null at once unless the document is
 * non-null and reports isValid, wrap it in a fresh XmlWriter and hand the work to one of its
 * methods; any exception also gives null. buildDocumentString and buildErrorDocument instead
 * assemble a new element from parallel arrays, and getParamNames walks the document itself.
 */
package com.zalvidor.emdk.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class XmlUtils {
	/**
	 * XmlWriter.replaceContent matches the element by exact, case-sensitive name; a null
	 * replacement gives back the same document.
	 */
	public static XmlDocument replaceSubCharacteristic(XmlDocument xmlDocument, String characteristicType, XmlDocument replacement) {
		XmlDocument xmlDoc = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				xmlDoc = xmlWriter.replaceContent(characteristicType, replacement);
			}
		} catch (Exception e) {
		}
		
		return xmlDoc;
	}
	
	public static String getParamValue(XmlDocument xmlDocument, String characteristicType, String paramName) {
		String attribute = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				attribute = xmlWriter.getAttributeValue(xmlDocument, characteristicType, paramName);
			}
		} catch (Exception e) {
		}
		
		return attribute;
	}
	
	/**
	 * Returns text, not a parsed document; the matched element's plain parameters are written by
	 * Parm.resolve with paramName, paramValue and desc.
	 */
	public static String setParamError(XmlDocument xmlDocument, String characteristicType, String paramName, String paramValue, String desc) {
		String xml = null;
		
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				xml = xmlWriter.setParamError(xmlDocument, characteristicType, paramName, paramValue, desc);
			}
		} catch (Exception e) {
		}
		
		return xml;
	}
	
	/**
	 * With no document, the result holds only the built element between header and footer. With a
	 * valid document, its text from the last '<' onward is dropped and the element plus the footer
	 * are appended there; an invalid document gives null.
	 */
	public static String buildDocumentString(XmlDocument xmlDocument, String root, String content, String[] contentTypes, String[] targets, String[] leafValues) {
		String xml = null;
		try {
			if (xmlDocument == null) {
				String docStr = XmlDocument.xmlHeader();
				docStr += buildElementString(root, content, contentTypes, targets, leafValues);
				docStr += XmlDocument.xmlFooter();
				xml = docStr;
			} else {
				if (xmlDocument != null && xmlDocument.isValid()) {
					String str = xmlDocument.toXml(false);
					String body = buildElementString(root, content, contentTypes, targets, leafValues);
					// Example: for the text "<r><a/></r>", lastIndexOf finds "</r>", so "<r><a/>"
					// is kept and the new element follows it.
					xml = str.substring(0, str.lastIndexOf("<")) + body + XmlDocument.xmlFooter();
				}
			}
		} catch (Exception e) {
		}
		
		return xml; 
	}
	
	public static String setQueryResults(XmlDocument xmlDocument, String[] queryNames, String[] results) {
		String xml = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				xml = xmlWriter.applyReplacements(queryNames, results);
			} 
		} catch (Exception e) {
		}
		
		return xml;
	}
	
	/**
	 * The three arrays must have the same length, one entry per parameter; otherwise the result is
	 * an empty string. A null content opens and closes the element plainly, otherwise content goes
	 * in as its description.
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
				
				// Example: types {"a","b"}, targets {"1","2"} and leaf values {null,"d"} give
				// attribute("a","1") then attributeWithDesc("b","2","d").
				for (int index = 0; index < contentTypes.length; index++) {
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
	
	public static String[] getCharacteristicTypes(XmlDocument xmlDocument) {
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
	
	public static String[] getQueryParamNames(XmlDocument xmlDocument, String characteristicType) {
		String[] attributes = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				attributes = xmlWriter.getQueryParamNames(xmlDocument, characteristicType);
			}
		} catch (Exception e) {
		}
		
		return attributes;
	}
	
	public static XmlDocument setCharacteristicError(XmlDocument xmlDocument, String characteristicType, String desc) {
		XmlDocument xmlDoc = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				xmlDoc = xmlWriter.setCharacteristicError(xmlDocument, characteristicType, desc);
			}
		} catch (Exception e) {
		}
		
		return xmlDoc;
	}
	
	/**
	 * Unlike the other methods, a null document is accepted here and yields a document holding
	 * only the new element. The built text is parsed again and returned only if the parsed
	 * document reports isValid.
	 */
	public static XmlDocument buildErrorDocument(XmlDocument xmlDocument, String characteristicType, String desc, String[] paramNames, String[] paramValues, String[] paramDescs) {
		XmlDocument xmlDoc = null;
		try {
			if (xmlDocument == null || xmlDocument.isValid()) {
				String docString = buildDocumentString(xmlDocument, characteristicType, desc, paramNames, paramValues, paramDescs);
				XmlDocument tmpDoc = new XmlDocument(docString);
				if (tmpDoc != null && tmpDoc.isValid()) {
					xmlDoc = tmpDoc;
				}
			} 
		} catch (Exception e) {
		}
		
		return xmlDoc;
	}
	
	/**
	 * Only the first top-level element whose name matches ignoring case is read. Its children are
	 * listed when they are parameters whose local name is exactly "parm"; a match with none gives
	 * an empty array, while no match gives null.
	 */
	public static String[] getParamNames(XmlDocument xmlDocument, String characteristicType) {
		String[] values = null;
		try {
			ArrayList<String> valueList = new ArrayList<String>();
			if (xmlDocument == null || !xmlDocument.isValid()) {
				return values;
			}

			Node element = xmlDocument.firstElement(null);
			while (element != null) {
				if (xmlDocument.nodeName(element).equalsIgnoreCase(characteristicType)) {
					Node childElement = xmlDocument.firstChildElement(element);

					while (childElement != null) {
						if (xmlDocument.isParameter(childElement) && childElement.getLocalName().equals("parm")) {
							valueList.add(xmlDocument.parameterName(childElement));
						} 
						childElement = xmlDocument.nextChildElement(childElement);
					}
					
					values = valueList.toArray(new String[valueList.size()]);
					
					return values;
				} 
				
				element = xmlDocument.nextElement(element);
			}
		} catch (Exception e) {
		}
		
		return values;
	}
	
	public static String[] getChildNames(XmlDocument xmlDocument, String characteristicType) {
		String[] documentContext = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				documentContext = xmlWriter.getChildNames(characteristicType);
			}
		} catch (Exception e) {
		}
		
		return documentContext;
	}
	
	/**
	 * The version is stored as the matched element's prefix, the same value getVersion reads back.
	 */
	public static XmlDocument setVersion(XmlDocument xmlDocument, String characteristicType, String version) {
		XmlDocument xmlDoc = null;
	    
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				xmlDoc = xmlWriter.setAttribute(characteristicType, version);
			}
		} catch (Exception e) {
		}
		
	    return xmlDoc;	
	}
	
	/**
	 * One standalone string per direct child element of the first matching element.
	 */
	public static String[] getChildXml(XmlDocument xmlDocument, String characteristicType) {
		String[] children = null;
		
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				children = xmlWriter.getChildXml(characteristicType);
			}
		} catch (Exception e) {
		}
		
		return children;
	}
	
	public static String getVersion(XmlDocument xmlDocument, String characteristicType) {
		String evaluated = null;
		try {
			if (xmlDocument != null && xmlDocument.isValid()) {
				XmlWriter xmlWriter = new XmlWriter(xmlDocument);
				evaluated = xmlWriter.getVersion(characteristicType);
			}
		} catch (Exception e) {
		}
		
		return evaluated;
	}
}
