package com.evsanor.pressreader.android.core.utils;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of a parsed XML file. It never returns null: an absent child is a null node, whose
 * value, attributes and child values are "" and which has no children.
 */
public class XmlNode {
	private final Element mElement;

	public XmlNode(File file) throws Exception {
		// The default factory is not namespace aware, so tag names are matched with any prefix
		// included.
		this(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
	}

	private XmlNode(Element element) {
		mElement = element;
	}

	public boolean isNullNode() {
		return mElement == null;
	}

	public ArrayList<XmlNode> getChildren() {
		ArrayList<XmlNode> children = new ArrayList<XmlNode>();
		if (mElement != null) {
			// Only element children count; text and comment nodes are skipped.
			for (Node n = mElement.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					children.add(new XmlNode((Element) n));
				}
			}
		}
		return children;
	}

	/**
	 * This returns the first child whose tag name matches exactly, case included. On a null node
	 * it returns a null node, because there are no children.
	 */
	public XmlNode getChild(String name) {
		for (XmlNode child : getChildren()) {
			if (child.mElement.getTagName().equals(name)) {
				return child;
			}
		}
		// The cast selects the Element constructor over the File one.
		return new XmlNode((Element) null);
	}

	public boolean hasChild(String name) {
		return !getChild(name).isNullNode();
	}

	public String getChildValue(String name) {
		return getChild(name).getValue();
	}

	public String getValue() {
		// getTextContent joins the text of all descendants, nested elements included.
		return mElement == null ? "" : mElement.getTextContent();
	}

	public String getAttribute(String name) {
		// DOM returns "" for an absent attribute too, so both cases look the same.
		return mElement == null ? "" : mElement.getAttribute(name);
	}
}
