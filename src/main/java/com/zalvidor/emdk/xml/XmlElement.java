/*
 * Mirrors one DOM element as a tree that can be written back out as XML text with selected
 * changes. The constructor reads the node's flags, name, prefix and default value through the
 * owner writer's document, then walks the child elements, wrapping parameters as Parm and other
 * elements as nested XmlElement objects. Both kinds draw slot numbers from one shared counter,
 * countNodes, so each rendering pass can interleave them in their original document order.
 * renderTo, serialize and renderSelected each choose an opening form from the flags, emit the
 * slots in order while recursing into children, then pick a closing form; they differ in which
 * element or parameter gets altered.
 */
package com.zalvidor.emdk.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class XmlElement {
	/**
	 * Slot number among the parent's parameters and child elements, set by the parent's addChild;
	 * a top-level element keeps 0.
	 */
	private int position;
	private ArrayList children;
	private boolean emptyElement;
	private String localName;
	private boolean selfClosing;
	private boolean hasValue;
	private String description;
	private String defaultValue;
	private String prefix;
	private boolean hasDescription;
	private int count;
	private ArrayList attributes;
	/**
	 * Writer whose document answers every query about the node; it is passed on to every child and
	 * Parm built here.
	 */
	final XmlWriter owner;
	
	/**
	 * Leaves children and attributes null when the node isn't an element or when an exception
	 * occurs before they are created; later methods that read those lists then fail inside their
	 * own catch and return null.
	 */
	public XmlElement(XmlWriter writer, Node considerNode) {
		this.owner =  writer;
		description = "";
		defaultValue = "";
		selfClosing = false;
		prefix = "";
		position = 0;
		count = 0;
		
		try {
			if (!writer.xmlDocument.isElement(considerNode)) {
				return; 
			}
			
			localName = writer.xmlDocument.nodeName(considerNode);
			hasValue =  writer.xmlDocument.hasValue(considerNode);
			hasDescription = writer.xmlDocument.hasDescription(considerNode);
			
			// check for description					
			if (hasValue || hasDescription) {
				// Without a "desc" attribute the description is null, and none is written back.
				Node descNode = considerNode.getAttributes().getNamedItem("desc");
				description = descNode == null ? null : descNode.getNodeValue();
			}
			
			// check for empty element
			emptyElement = writer.xmlDocument.isEmptyElement(considerNode);
			defaultValue = writer.xmlDocument.defaultValueOf(considerNode);
			prefix = writer.xmlDocument.prefixOf(considerNode);
			
			// The first '>' of the node's text ends its start tag, so a '/' just before it marks
			// the element as written in self-closing form, as in <a x="1"/>; if no '>' is found,
			// charAt(-2) throws and the lists are never created.
			String profileElement = XmlDocument.serialize(considerNode);
			int closeElement = profileElement.indexOf(">");
			
			// check for closing trailing for empty elements
			if (profileElement.charAt(closeElement-1) == '/') {
				selfClosing = true;
			} else {
				selfClosing = false;
			}
			
			children = new ArrayList();
			attributes = new ArrayList();
			
			// Parameters are tested before elements, so a child that satisfies both goes into
			// attributes; children that are neither are skipped and use up no slot number.
			Node child = writer.xmlDocument.firstChildElement(considerNode);
			while (child != null) {
				if (writer.xmlDocument.isParameter(child)) {
					Parm param = new Parm(writer, child);
					addAttribute(param);
				} else if (writer.xmlDocument.isElement(child)) {
					XmlElement childElement = new XmlElement(writer, child);
					addChild(childElement);
				} 
				child = writer.xmlDocument.nextChildElement(child);
			}
		} catch (Exception e) {
			// The message is read and dropped, so a failure part-way leaves the element with only
			// the fields set so far.
			e.getMessage();
		}
	}
	
	/**
	 * Because addChild and addAttribute take this count before appending, slot numbers run from 0
	 * without gaps across both lists; for a parm, an element and a parm they are 0, 1 and 2.
	 */
	private int countNodes() {
		return attributes.size() + children.size();
	}
	
	public String getName() {
		String name = null;
		
		try {
			name = localName;
		} catch (Exception e) {
		}
		
		return name;
	}
	
	/**
	 * Copies the element unchanged except that any element, at any depth, whose name equals
	 * identifier exactly is replaced by the text of data with its header and footer removed. The
	 * flags pick one of several opening forms; an empty self-closing leaf is written whole and
	 * returned at once, so its slots and closing are never visited.
	 */
	public String renderTo(String identifier, XmlDocument data) {
		String rendered = null;

		try {
			StringBuilder builder = new StringBuilder();
			int nodeCount;
			if (hasValue && !emptyElement && !hasDescription && !localName.equals(identifier)) {
				builder.append(XmlDocument.openElementWithDesc(localName, prefix, description));
			}
			else if (emptyElement && !hasValue && !hasDescription && !localName.equals(identifier) && selfClosing) {
				if (defaultValue == null) {
					builder.append(XmlDocument.openLeafElement(localName));
				} else {
					builder.append(XmlDocument.closeLeafElementWithValue(localName, defaultValue));
				}
				
				return builder.toString();
			}
			else
			{
				if (emptyElement && !hasValue && !hasDescription && !localName.equals(identifier) && !selfClosing) {
					if (defaultValue == null) {
						builder.append(XmlDocument.closeLeafElement(localName));
					} else {
						builder.append(XmlDocument.openLeafElementWithValue(localName, defaultValue));
					}
				}
				else if (!emptyElement && !hasValue && hasDescription && !localName.equals(identifier)) {
					if (selfClosing) {
						builder.append(XmlDocument.closeDescLeaf(localName, description));
					} else {
						builder.append(XmlDocument.closeElementWithValue(localName, description));
					}
				}
				else if (!localName.equals(identifier) && !hasDescription) {
					if (prefix == null) {
						builder.append(XmlDocument.openElement(localName));
					} else {
						builder.append(XmlDocument.openElementWithValue(localName, prefix));
					} 
				}
				else if (localName.equals(identifier)) {
					rendered = builder.append(data.toString()
							.replace(XmlDocument.xmlHeader(), "")
							.replace(XmlDocument.xmlFooter(), "")).toString();
					return rendered;
				}
			}			
			
			// emit parameters and child elements in document order
			nodeCount = countNodes();
			// For each slot the parameter list is searched first and then the children, so each
			// slot costs up to one comparison per parameter and per child; a slot taken by a
			// parameter never reaches the child search.
			for (int index = 0; index < nodeCount; index++) {
				boolean foundAttribute = false;
				int size = 0;
				while (size < attributes.size()) {
					if (((Parm) attributes.get(size)).index == index) {
						// useDesc is tested before hasDesc, so a parameter with both flags is
						// written by resolveDescOnly.
						if (!((Parm) attributes.get(size)).isHasDesc() && !((Parm) attributes.get(size)).isUseDesc()) {
							builder.append(((Parm) attributes.get(size)).resolveValue());
						} else if (((Parm) attributes.get(size)).isUseDesc()) {
							builder.append(((Parm) attributes.get(size)).resolveDescOnly());
						} else {
							builder.append(((Parm) attributes.get(size)).resolveWithDesc());
						}
						
						foundAttribute = true;
						break;
					} 
					size++;
				}
				
				if (!foundAttribute) {
					int size2 = 0;
					while (size2 < children.size()) {
						if (((XmlElement) children.get(size2)).position == index) {
							//either the unadorned string if the parent does not match or the replacement data
							builder.append(((XmlElement) children.get(size2)).renderTo(identifier, data));
							break;
						} 
						size2++;
					}
				}
			}
			
			// The closing mirrors the opening chosen above; the branches run in order, so an empty
			// element that isn't self-closing takes closeElement before the broader
			// closeEmptyElement case.
			if (!localName.equals(identifier) && hasValue && !emptyElement && !hasDescription && !selfClosing) {
				builder.append(XmlDocument.closeDescElement());
			} else if (!localName.equals(identifier) && emptyElement && !hasValue && !selfClosing && !hasDescription) {
				builder.append(XmlDocument.closeElement());
			} else if (!localName.equals(identifier) && !hasDescription && !selfClosing) {
				builder.append(XmlDocument.closeEmptyElement());
			} else if (!localName.equals(identifier) && hasDescription && !selfClosing) {
				builder.append(XmlDocument.closeElementWithChildren());
			}

			rendered = builder.toString();
		} catch (Exception e1) {
		}
		
		return rendered;
	}

	/**
	 * Copies the element, but any element at any depth whose name matches tokenValue ignoring case
	 * gets branch in place of its own description. A null tokenValue matches no name, since
	 * equalsIgnoreCase(null) is false, which gives a plain copy.
	 */
	public String serialize(String tokenValue, String branch) {
		String raw = null;
		
		try {
			StringBuilder builder = new StringBuilder();
			int nodeCount;
			
			// A name match is tested before the element's own value and description, so branch
			// takes precedence over them.
			if (localName.equalsIgnoreCase(tokenValue) && !emptyElement) {
				builder.append(XmlDocument.openElementWithDesc(localName, prefix, branch));
			}
			else if (hasValue && !emptyElement && !hasDescription) {
				builder.append(XmlDocument.openElementWithDesc(localName, prefix, description));
			}
			else if (localName.equalsIgnoreCase(tokenValue) && emptyElement) {
				if (selfClosing) {
					builder.append(XmlDocument.closeDescLeaf(localName, branch));
				} else {
					builder.append(XmlDocument.closeElementWithValue(localName, branch));
				}
			}
			else if (!hasValue && !emptyElement && hasDescription) {
				if (selfClosing) {
					builder.append(XmlDocument.closeDescLeaf(localName, description));
				} else {
					builder.append(XmlDocument.closeElementWithValue(localName, description));
				}
			} 
			else {
				// An empty self-closing leaf is written whole and returned without visiting slots
				// or writing a closing.
				if (emptyElement && !hasValue && !hasDescription && selfClosing) {
					if (defaultValue == null) {
						builder.append(XmlDocument.openLeafElement(localName));
					} else {
						builder.append(XmlDocument.closeLeafElementWithValue(localName, defaultValue));
					}
					
					return builder.toString();
				}
				
				if (emptyElement && !hasValue && !hasDescription && !selfClosing) {
					if (defaultValue == null) {
						builder.append(XmlDocument.closeLeafElement(localName));
					} else {
						builder.append(XmlDocument.openLeafElementWithValue(localName, defaultValue));
					}
				} else {
					if (prefix == null) {
						builder.append(XmlDocument.openElement(localName));
					} else {
						builder.append(XmlDocument.openElementWithValue(localName, prefix));
					}
				}
			} 
			
			// emit parameters and child elements in document order
			nodeCount = countNodes();
			for (int index = 0; index < nodeCount; index++) {
				boolean foundAttribute = false;
				int size = 0;
				while (size < attributes.size()) {
					if (((Parm) attributes.get(size)).index == index) {
						if (!((Parm) attributes.get(size)).isHasDesc() && !((Parm) attributes.get(size)).isUseDesc()) {
							builder.append(((Parm) attributes.get(size)).resolveValue());
						} else if (((Parm) attributes.get(size)).isUseDesc()) {
							builder.append(((Parm) attributes.get(size)).resolveDescOnly());
						} else {
							builder.append(((Parm) attributes.get(size)).resolveWithDesc());
						}
						
						foundAttribute = true;
						break;
					} 
					size++;
				}
				
				if (!foundAttribute) {
					int size2 = 0;
					while (size2 < children.size()) {
						if (((XmlElement) children.get(size2)).position == index) {
							builder.append(((XmlElement) children.get(size2)).serialize(tokenValue, branch));
							break;
						} 
						size2++;
					}
				}
			}
			
			// Example: tokenValue "Item" on a non-empty element named "item" with no value or
			// description opens with branch as its description and closes here with
			// closeDescElement.
			if ((localName.equalsIgnoreCase(tokenValue) || hasValue) && !emptyElement && !hasDescription) {
				builder.append(XmlDocument.closeDescElement());
			} else if ((localName.equalsIgnoreCase(tokenValue) || hasDescription) && !hasValue && !selfClosing) {
				builder.append(XmlDocument.closeElementWithChildren());
			} else if (emptyElement && !hasValue && !selfClosing && !hasDescription) {
				builder.append(XmlDocument.closeElement());
			} else if (!selfClosing) {
				builder.append(XmlDocument.closeEmptyElement());
			}

			raw = builder.toString();
		} catch (Exception e1) {
		}
		
		return raw;
	}
	
	/**
	 * Copies the element unchanged except that each plain parameter, one with neither description
	 * flag, at any depth, is written by resolve with tag, helper and branch; the Parm decides what
	 * changes. Elements themselves are never matched by name here.
	 */
	public String renderSelected(String tag, String helper, String branch) {
		String fullyResolved = null;
		
		try {
			StringBuilder builder = new StringBuilder();
			int nodeCount;
			
			if (hasValue && !emptyElement && !hasDescription) {
				builder.append(XmlDocument.openElementWithDesc(localName, prefix, description));
			}
			else if (!hasValue && !emptyElement && hasDescription) {
				if (selfClosing) {
					builder.append(XmlDocument.closeDescLeaf(localName, description));
				} else {
					builder.append(XmlDocument.closeElementWithValue(localName, description));
				}
			}
			else
			{
				if (emptyElement && !hasValue && !hasDescription && selfClosing) {
					if (defaultValue == null) {
						builder.append(XmlDocument.openLeafElement(localName));
					} else {
						builder.append(XmlDocument.closeLeafElementWithValue(localName, defaultValue));
					}
					
					return builder.toString();
				}
				else if (emptyElement && !hasValue && !hasDescription && !selfClosing) {
					if (defaultValue == null) {
						builder.append(XmlDocument.closeLeafElement(localName));
					} else {
						builder.append(XmlDocument.openLeafElementWithValue(localName, defaultValue));
					}
				}
				else if (!hasDescription) {
					if (prefix == null) {
						builder.append(XmlDocument.openElement(localName));
					} else {
						builder.append(XmlDocument.openElementWithValue(localName, prefix));
					}
				}
			} 
			
			// emit parameters and child elements in document order
			nodeCount = countNodes();
			for (int index = 0; index < nodeCount; index++) {
				boolean foundAttribute = false;
				int size = 0;
				while (size < attributes.size()) {
					if (((Parm) attributes.get(size)).index == index) {
						if (!((Parm) attributes.get(size)).isHasDesc() && !((Parm) attributes.get(size)).isUseDesc()) {
							builder.append(((Parm) attributes.get(size)).resolve(tag, helper, branch));
						} else if (((Parm) attributes.get(size)).isUseDesc()) {
							builder.append(((Parm) attributes.get(size)).resolveDescOnly());
						} else {
							builder.append(((Parm) attributes.get(size)).resolveWithDesc());
						}
						
						foundAttribute = true;
						break;
					} 
					size++;
				}
				
				if (!foundAttribute) {
					int size2 = 0;
					while (size2 < children.size()) {
						if (((XmlElement) children.get(size2)).position == index) {
							builder.append(((XmlElement) children.get(size2)).renderSelected(tag, helper, branch));
							break;
						} 
						size2++;
					}
				}
			}
			
			// Unlike serialize, every closing branch here also requires the element not to be
			// self-closing.
			if (!hasDescription && !emptyElement && !hasValue && !selfClosing) {
				builder.append(XmlDocument.closeEmptyElement());
			} else if (hasValue && !emptyElement && !hasDescription && !selfClosing) {
				builder.append(XmlDocument.closeDescElement());
			} else if (emptyElement && !hasValue && !hasDescription && !selfClosing) {
				builder.append(XmlDocument.closeElement());
			} else if (!emptyElement && !hasValue && hasDescription && !selfClosing) {
				builder.append(XmlDocument.closeElementWithChildren());
			}

			fullyResolved = builder.toString();
		} catch (Exception e1) {
		}

		return fullyResolved;
	}
		
	public void setPosition(int adjust) {
		try {
			position = adjust;
		} catch (Exception e) {
		}
	}

	/**
	 * The slot number is taken before the child is added, so it equals the count of siblings
	 * already held.
	 */
	public void addChild(XmlElement attribute) {
		try {
			attribute.setPosition(countNodes());
			children.add(attribute);
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Shares the numbering with addChild, so a parameter's index never equals a sibling element's
	 * position.
	 */
	public void addAttribute(Parm attribute) {
		try {
			attribute.setIndex(countNodes());
			attributes.add(attribute);
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
	/**
	 * setAttribute in XmlWriter uses this to override the prefix read from the node before the
	 * element is written out.
	 */
	public void setPrefix(String value) {
		try {
			prefix = value;
		} catch (Exception e) {
		}
	}

	public String getPrefix() {
		String selector = null;
		
		try {
			selector = prefix;
		} catch (Exception e) {
		}
		
		return selector;
	}
	
	/**
	 * Serializes each direct child element on its own, wrapped in the document header and footer,
	 * giving one standalone string per child in list order; parameters are not included. rootText
	 * and content go to serialize as its tokenValue and branch.
	 */
	public String[] renderChildren(String rootText, String content) {
		String[] contentArray = null;
		
		try {
			StringBuilder builder = new StringBuilder();
			ArrayList<String> valueList = new ArrayList<String>();

			for (int size = 0; size < children.size(); size++) {
				builder.append(XmlDocument.xmlHeader());
				builder.append(((XmlElement) children.get(size)).serialize(rootText, content));
				builder.append(XmlDocument.xmlFooter());
				valueList.add(builder.toString());
				// Resetting the builder keeps each string to a single child.
				builder.setLength(0);
			}
			
			contentArray = valueList.toArray(new String[valueList.size()]);
		} catch (Exception e) {
		}
		
		return contentArray;
	}
	
	/**
	 * Only parameters that report isRaw are listed, in the order they were added.
	 */
	public String[] getParameterNames() {
		String[] count = null;
		
		try {
			ArrayList<String> characteristicStack = new ArrayList<String>();
			for(int size = 0; size < attributes.size(); size++) {
				if(((Parm) attributes.get(size)).isRaw()) {
					characteristicStack.add(((Parm) attributes.get(size)).name);
				}
			}
			
			count = characteristicStack.toArray(new String[characteristicStack.size()]);
		} catch (Exception e) {
		}
		
		return count;
	}

	/**
	 * Names of direct child elements only, in the order they were added.
	 */
	public String[] getChildNames() {
		String[] childList = null;
		
		try {
			ArrayList<String> children2 = new ArrayList<String>();
			for(int size = 0; size < children.size(); size++) {
				String name = ((XmlElement) children.get(size)).getName();
				children2.add(name);
			}
			
			childList = children2.toArray(new String[children2.size()]);
		} catch (Exception e) {
		}
		
		return childList;
	}
	
	/**
	 * Every line starts with "Char: Type=" and this element's name; a child's whole text, itself
	 * prefixed, follows "; ", and unlike parameters it gets no blank lines after it.
	 */
	@Override
	public String toString() {
		String strAttrib = null;
		
		try {
			int size;
			StringBuilder builder = new StringBuilder();
			
			String cType = "Char: Type=" + localName;
			builder.append(cType + "\n\n");
			
			size = 0;
			while (size < attributes.size()) {
				builder.append(cType + "; " + ((Parm) attributes.get(size)).toString());
				builder.append("\n");
				builder.append("\n");
				size++;
			}
			
			size = 0;
			while (size < children.size()) {
				builder.append(cType + "; " + ((XmlElement) children.get(size)).toString());
				size++;
			}
			
			strAttrib = builder.toString();
		} catch (Exception e) {
		}
		
		return strAttrib;
	}
}
