package com.zalvidor.emdk.xml;

import java.io.StringReader;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * A parsed provisioning document, and the builders that write its text. The elements are the
 * characteristics, named by their type, with their version as prefix; a characteristic-error also
 * carries a desc. The parameters are parm, parm-error (with a desc) and parm-query (raw). Every
 * text written here parses back into the same structure and flags, because the service re-parses
 * its intermediate results.
 */
public class XmlDocument {
	public static final String ERROR_NOT_SUPPORTED = "Not supported";
	public static final String ERROR_INVALID_VALUE = "Invalid value";
	public static final String ERROR_PROCESSING = "Processing error";
	public static final String ERROR_INVALID_PARAM = "Invalid parameter";

	private static final String ROOT = "wap-provisioningdoc";
	private static final String CHARACTERISTIC = "characteristic";
	private static final String CHARACTERISTIC_ERROR = "characteristic-error";
	private static final String PARM = "parm";
	private static final String PARM_ERROR = "parm-error";
	private static final String PARM_QUERY = "parm-query";

	/**
	 * The document element, or null when the text did not parse.
	 */
	private Element root;

	public XmlDocument(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			root = null;
		}
	}

	public boolean isValid() {
		return root != null;
	}

	public String toXml(boolean declaration) {
		return (declaration ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" : "") + toString();
	}

	/**
	 * The header, the content of the document element, then the footer; "" for an invalid document.
	 */
	@Override
	public String toString() {
		if (root == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder(xmlHeader());
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			write(child, builder);
		}
		return builder.append(xmlFooter()).toString();
	}

	/**
	 * With null, the first element under the document element.
	 */
	public Node firstElement(Node parent) {
		return firstChildElement(parent == null ? root : parent);
	}

	public Node nextElement(Node node) {
		return nextChildElement(node);
	}

	public Node firstChildElement(Node node) {
		return node == null ? null : elementFrom(node.getFirstChild());
	}

	public Node nextChildElement(Node node) {
		return elementFrom(node.getNextSibling());
	}

	private static Node elementFrom(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return node;
	}

	/**
	 * The characteristic's type.
	 */
	public String nodeName(Node node) {
		return ((Element) node).getAttribute("type");
	}

	public boolean isElement(Node node) {
		return is(node, CHARACTERISTIC) || is(node, CHARACTERISTIC_ERROR);
	}

	public boolean isParameter(Node node) {
		return is(node, PARM) || is(node, PARM_ERROR) || is(node, PARM_QUERY);
	}

	private static boolean is(Node node, String name) {
		return node != null && node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName());
	}

	public String parameterName(Node node) {
		return ((Element) node).getAttribute("name");
	}

	public String parameterValue(Node node) {
		return ((Element) node).getAttribute("value");
	}

	/**
	 * A characteristic-error holding parameters or characteristics, written with its version and a
	 * closing tag.
	 */
	public boolean hasValue(Node node) {
		return is(node, CHARACTERISTIC_ERROR) && firstChildElement(node) != null;
	}

	/**
	 * A characteristic-error that holds nothing, or a parm-error that keeps its value. Never true
	 * where hasValue is.
	 */
	public boolean hasDescription(Node node) {
		return (is(node, CHARACTERISTIC_ERROR) && firstChildElement(node) == null)
				|| (is(node, PARM_ERROR) && ((Element) node).hasAttribute("value"));
	}

	/**
	 * A characteristic, not an error, that holds no parameter or characteristic.
	 */
	public boolean isEmptyElement(Node node) {
		return is(node, CHARACTERISTIC) && firstChildElement(node) == null;
	}

	/**
	 * An empty characteristic is written from this alone, so it keeps its version here.
	 */
	public String defaultValueOf(Node node) {
		return prefixOf(node);
	}

	/**
	 * The version, or null when there is none.
	 */
	public String prefixOf(Node node) {
		Element element = (Element) node;
		return element.hasAttribute("version") ? element.getAttribute("version") : null;
	}

	/**
	 * A parm-error with no value, written from its name and desc.
	 */
	public boolean useDesc(Node node) {
		return is(node, PARM_ERROR) && !((Element) node).hasAttribute("value");
	}

	public boolean isRaw(Node node) {
		return is(node, PARM_QUERY);
	}

	public static String xmlHeader() {
		return "<" + ROOT + ">";
	}

	public static String xmlFooter() {
		return "</" + ROOT + ">";
	}

	/**
	 * The node's text; an element with no content is written self-closing.
	 */
	public static String serialize(Node node) {
		StringBuilder builder = new StringBuilder();
		write(node, builder);
		return builder.toString();
	}

	private static void write(Node node, StringBuilder builder) {
		if (node instanceof Text) {
			builder.append(encode(node.getNodeValue()));
		} else if (node.getNodeType() == Node.ELEMENT_NODE) {
			builder.append('<').append(node.getNodeName());
			NamedNodeMap attributes = node.getAttributes();
			for (int index = 0; index < attributes.getLength(); index++) {
				builder.append(pair(attributes.item(index).getNodeName(), attributes.item(index).getNodeValue()));
			}
			if (node.getFirstChild() == null) {
				builder.append("/>");
				return;
			}
			builder.append('>');
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				write(child, builder);
			}
			builder.append("</").append(node.getNodeName()).append('>');
		}
	}

	/**
	 * The pattern that finds the parm-query for name in a document's text.
	 */
	public static String escape(String name) {
		return Pattern.quote(resolveRawParm(name));
	}

	private static String encode(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * One attribute with its leading space, or "" when the value is null.
	 */
	private static String pair(String name, String value) {
		return value == null ? "" : " " + name + "=\"" + encode(value) + "\"";
	}

	private static String element(String tag, String type, String version, String desc, String end) {
		return "<" + tag + pair("type", type) + pair("version", version) + pair("desc", desc) + end;
	}

	private static String parameter(String tag, String name, String value, String desc) {
		return "<" + tag + pair("name", name) + pair("value", value) + pair("desc", desc) + "/>";
	}

	public static String openElement(String name) {
		return element(CHARACTERISTIC, name, null, null, ">");
	}

	public static String openElementWithValue(String name, String version) {
		return element(CHARACTERISTIC, name, version, null, ">");
	}

	public static String closeEmptyElement() {
		return "</" + CHARACTERISTIC + ">";
	}

	public static String closeLeafElement(String name) {
		return openElement(name);
	}

	public static String openLeafElementWithValue(String name, String version) {
		return openElementWithValue(name, version);
	}

	public static String closeElement() {
		return closeEmptyElement();
	}

	public static String openLeafElement(String name) {
		return element(CHARACTERISTIC, name, null, null, "/>");
	}

	public static String closeLeafElementWithValue(String name, String version) {
		return element(CHARACTERISTIC, name, version, null, "/>");
	}

	public static String openElementWithDesc(String name, String version, String desc) {
		return element(CHARACTERISTIC_ERROR, name, version, desc, ">");
	}

	public static String closeElementWithValue(String name, String desc) {
		return openElementWithDesc(name, null, desc);
	}

	public static String closeDescLeaf(String name, String desc) {
		return element(CHARACTERISTIC_ERROR, name, null, desc, "/>");
	}

	public static String closeDescElement() {
		return "</" + CHARACTERISTIC_ERROR + ">";
	}

	public static String closeElementWithChildren() {
		return closeDescElement();
	}

	public static String attribute(String name, String value) {
		return parameter(PARM, name, value, null);
	}

	public static String attributeWithDesc(String name, String value, String desc) {
		return parameter(PARM_ERROR, name, value, desc);
	}

	public static String resolveParm(String name, String value) {
		return attribute(name, value);
	}

	public static String resolveParmWithDesc(String name, String value, String desc) {
		return attributeWithDesc(name, value, desc);
	}

	public static String resolveParmDesc(String name, String desc) {
		return attributeWithDesc(name, null, desc);
	}

	public static String resolveRawParm(String name) {
		return parameter(PARM_QUERY, name, null, null);
	}
}
