/*
 * SAX handler that turns a plist-style menu document into a list of maps, one per top-level dict.
 * Text is buffered in builder: a key end tag makes it the current key, and any other value end tag
 * stores it under that key in the item map (with a lowercased key), the settings map or the
 * current layout map. A "settings" key opens a map that is attached when its dict closes. A
 * "layout" key starts a list of maps inside settings; each closing dict adds one, and the closing
 * array attaches the list. Read the result with getMenuItems after parsing.
 */
package nl.fenrira.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLMenuHandler extends DefaultHandler {
	private String key;
	private StringBuilder builder;
	private List<HashMap<String, Object>> menuitems;

	private HashMap<String, Object> menuItemHash;
	private HashMap<String, Object> settingsHash;
	private HashMap<String, Object> layoutHash;
	private List<HashMap<String, Object>> layoutList;

	private boolean bSettings = false;
	private boolean bLayout = false;
	/**
	 * Set when a layout dict closes, so the next layout value starts a new map.
	 */
	private boolean bNewLayoutHash = false;

	public List<HashMap<String, Object>> getMenuItems() {
		return menuitems;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);

		// End tags seen before the first dict opens are ignored.
		if (menuItemHash != null) {
			if (localName.equals("dict") && bLayout) {
				layoutList.add(layoutHash);
				bNewLayoutHash = true;
			} else if (localName.equals("array") && bLayout) {
				settingsHash.put("layout", layoutList);
				bLayout = false;
			} else if (localName.equals("dict") && bSettings) {
				menuItemHash.put("settings", settingsHash);
				bSettings = false;
			} else if (localName.equals("dict") && !bSettings) {
				menuitems.add(menuItemHash);
			} else {
				// Strips CR, tab and newline inside a key or value. Spaces are kept.
				String value = builder.toString().replaceAll("\r", "").replaceAll("\t", "").replaceAll("\n", "");
				if (localName.equalsIgnoreCase("key")) {
					key = value;
					if (key.equals("settings")) {
						bSettings = true;
						settingsHash = new HashMap<String, Object>();
					} else if (key.equals("layout")) {
						bLayout = true;
						layoutHash = new HashMap<String, Object>();
						layoutList = new ArrayList<HashMap<String, Object>>();
					}
				} else {
					if (bLayout) {
						if (bNewLayoutHash) {
							layoutHash = new HashMap<String, Object>();
							bNewLayoutHash = false;
						}
						layoutHash.put(key, value);
					} else if (bSettings) {
						settingsHash.put(key, value);
					} else {
						menuItemHash.put(key.toLowerCase(), value);
					}
					// The key is cleared, so a value without a preceding key is stored under "".
					key = "";
				}
			}
			builder.setLength(0);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Lazy setup on the first element; reusing the handler appends to the same list.
		if (menuitems == null) {
			menuitems = new ArrayList<HashMap<String, Object>>();
			builder = new StringBuilder();
		}
		super.startElement(uri, localName, name, attributes);
		// Text before an element, such as indentation, is not part of its key or value.
		builder.setLength(0);
		// Dicts inside settings, including layout entries, do not start a new menu item.
		if (localName.equalsIgnoreCase("dict") && !bSettings) {
			key = "";
			menuItemHash = new HashMap<String, Object>();
		}
	}
}
