package com.ibm.idf.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Lookups of the direct child elements of a DOM element.
 */
public class DOMUtil
{
    /** The direct child elements with the given tag name. */
    public static List<Element> getChildren(Element parent, String name)
    {
        List<Element> result = new ArrayList<Element>();
        if (parent == null)
        {
            return result;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE && ((Element)node).getTagName().equals(name))
            {
                result.add((Element)node);
            }
        }
        return result;
    }

    /** The direct child elements with the given tag name that carry the given attribute. */
    public static List<Element> getChildren(Element parent, String name, String attribute)
    {
        List<Element> result = new ArrayList<Element>();
        for (Element child : getChildren(parent, name))
        {
            if (child.hasAttribute(attribute))
            {
                result.add(child);
            }
        }
        return result;
    }

    /** The first direct child element with the given tag name, or null. */
    public static Element getChild(Element parent, String name)
    {
        List<Element> children = getChildren(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * The first direct child element with the given tag name whose attribute equals value, or
     * null.
     */
    public static Element getChild(Element parent, String name, String attribute, String value)
    {
        for (Element child : getChildren(parent, name))
        {
            if (child.hasAttribute(attribute) && child.getAttribute(attribute).equals(value))
            {
                return child;
            }
        }
        return null;
    }
}
