package fi.solnotec.util;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * XML helpers.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /**
     * Parses the stream into a DOM document. The parser is namespace aware, so elements have a
     * local name. The stream is not closed.
     */
    public static Document parseXML(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(is);
    }
}
