package fi.solnotec.util;

import org.w3c.dom.Element;

/**
 * Parser for one XML element and its children.
 */
public abstract class XmlObject {

    /**
     * Sets the object the parsed data belongs to.
     */
    public abstract void setParent(Object parent);

    /**
     * Parses the element itself.
     *
     * @param element   The element
     * @param localName Local name of the element
     * @param parent    The object the element belongs to
     * @return The parser for the element's children, or null if the element is not accepted
     */
    public abstract XmlObject parseElement(Element element, String localName, Object parent);

    /**
     * Parses one child element.
     *
     * @param element   The child element
     * @param localName Local name of the child element
     * @param parent    The object the child belongs to
     * @return true to stop parsing the remaining children
     */
    public abstract boolean parseChild(Element element, String localName, Object parent);

    /**
     * Called after the element and its children have been parsed.
     */
    public abstract void onFinishParse();
}
