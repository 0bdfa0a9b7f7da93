/*
 * Checks that text parsed by XmlDocument and rewritten through XmlUtils comes back in the same
 * form. Whitespace, error markings, answered queries and replaced sub-characteristics are each run
 * through a parse and a rewrite, and the result is compared as an exact string.
 */
package com.zalvidor.emdk.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Round trips of request and answer text through XmlDocument and XmlUtils. */
public class XmlDocumentTest {
    /**
     * The &amp; in the value checks that text is re-encoded when written out, not copied raw.
     */
    static final String NESTED = "<characteristic type=\"AutoTimeDetails\"><parm name=\"NTPServer\" value=\"a&amp;b\"/></characteristic>";
    /**
     * Holds each node kind at once: a parm, a nested characteristic with children, an empty
     * self-closing characteristic, and a parm-query.
     */
    static final String REQUEST = "<wap-provisioningdoc><characteristic type=\"Clock\" version=\"4.0\"><parm name=\"AutoTime\" value=\"1\"/>"
            + NESTED + "<characteristic type=\"Empty\"/><parm-query name=\"Version\"/></characteristic></wap-provisioningdoc>";

    static String rewritten(String xml) {
        // Sets the version to the 4.0 already present, so any difference in the text comes from
        // the parse and the rewrite alone.
        return XmlUtils.setVersion(new XmlDocument(xml), "Clock", "4.0").toString();
    }

    @Test
    public void aParsedRequestIsWrittenBackAsItCame() {
        String spaced = REQUEST.replace("><", ">\n  <");
        // toString keeps the newlines and indents between tags as text nodes, but setVersion's
        // output drops them, which gives REQUEST back exactly.
        assertEquals(spaced, new XmlDocument(spaced).toString());
        assertEquals(REQUEST, rewritten(spaced));
        String marked = REQUEST.replace(NESTED, NESTED.replace("characteristic", "characteristic-error"));
        assertEquals(marked, rewritten(marked));
        // The lowercase "clock" still finds the Clock characteristic, and its version changes to
        // 4.2.
        assertEquals(REQUEST.replace("4.0", "4.2"), XmlUtils.setVersion(new XmlDocument(REQUEST), "clock", "4.2").toString());
        assertArrayEquals(new String[] {"AutoTime"}, XmlUtils.getParamNames(new XmlDocument(REQUEST), "Clock"));
        // Only nested characteristics are listed, in document order; the parm and the query are
        // not included.
        assertArrayEquals(new String[] {"AutoTimeDetails", "Empty"}, XmlUtils.getChildNames(new XmlDocument(REQUEST), "Clock"));
        assertEquals("4.0", XmlUtils.getVersion(new XmlDocument(REQUEST), "Clock"));
    }

    @Test
    public void textThatDoesNotParseIsNotValid() {
        XmlDocument broken = new XmlDocument("<wap-provisioningdoc><characteristic>");
        // A missing closing tag leaves the document invalid, and so does null text, because the
        // constructor catches the failure. getChildNames then gives null.
        assertFalse(broken.isValid());
        assertNull(XmlUtils.getChildNames(broken, "Clock"));
        assertFalse(new XmlDocument(null).isValid());
    }

    @Test
    public void anErrorDocumentStaysOneWhenReparsed() {
        XmlDocument doc = new XmlDocument(REQUEST);
        // Marks Clock as an error, then marks its AutoTime parm with a new value and desc. The
        // marked text must reparse to the same string.
        String marked = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "Clock", "Invalid value"), "Clock", "AutoTime", "yes", "Wrong");
        String expected = REQUEST.replace("<characteristic type=\"Clock\" version=\"4.0\">", "<characteristic-error desc=\"Invalid value\" type=\"Clock\" version=\"4.0\">")
                .replace("</characteristic></wap", "</characteristic-error></wap")
                .replace("<parm name=\"AutoTime\" value=\"1\"/>", "<parm-error desc=\"Wrong\" name=\"AutoTime\" value=\"yes\"/>");
        assertEquals(expected, new XmlDocument(marked).toString());
        assertEquals(expected, rewritten(marked));

        String empty = XmlUtils.setCharacteristicError(new XmlDocument(REQUEST.replace("Clock", "Empty")), "Empty", "Not supported").toString();
        assertEquals(empty, rewritten(empty));
        // With empty name, value and desc arrays, the error characteristic has no content and is
        // written self-closing.
        assertEquals("<wap-provisioningdoc><characteristic-error desc=\"Not supported\" type=\"Empty\"/></wap-provisioningdoc>",
                XmlUtils.buildErrorDocument(null, "Empty", "Not supported", new String[0], new String[0], new String[0]).toXml(false));
    }

    @Test
    public void aQueryIsAnsweredInPlace() {
        XmlDocument doc = new XmlDocument(REQUEST);
        String[] queries = XmlUtils.getQueryParamNames(doc, "Clock");
        assertArrayEquals(new String[] {"Version"}, queries);
        // The parm-query becomes a parm carrying the given value, at the same position.
        assertEquals(REQUEST.replace("<parm-query name=\"Version\"/>", "<parm name=\"Version\" value=\"4.2\"/>"),
                XmlUtils.setQueryResults(doc, queries, new String[] {"4.2"}));
    }

    @Test
    public void aSubCharacteristicIsReplaced() {
        XmlDocument doc = new XmlDocument(REQUEST);
        String[] children = XmlUtils.getChildXml(doc, "Clock");
        // Each nested characteristic is returned wrapped in its own document element.
        assertEquals("<wap-provisioningdoc>" + NESTED + "</wap-provisioningdoc>", children[0]);
        String nestedError = XmlUtils.setCharacteristicError(new XmlDocument(children[0]), "AutoTimeDetails", "Invalid value").toString();
        // The error version is put back where the original nested characteristic was, leaving the
        // rest of the request unchanged.
        assertEquals(REQUEST.replace(NESTED, nestedError.replace("<wap-provisioningdoc>", "").replace("</wap-provisioningdoc>", "")),
                XmlUtils.replaceSubCharacteristic(doc, "AutoTimeDetails", new XmlDocument(nestedError)).toString());
    }
}
