/*
 * A SAX handler that turns each user element into a map from its children's lowercased names to
 * their trimmed text. startElement opens the map and clears the text buffer, characters appends to
 * the buffer, and endElement stores the value or adds the finished map to the list.
 */
package nl.fenrira.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads users.xml as Global.SaveProfile and SaveProfileXML write it: one map per user element,
 * keyed by the names of its child elements (naam, code, medius, dbnr, rol, magistersuite,
 * licentie and, only when present, delete).
 */
public class XMLProfileHandler extends DefaultHandler {
	private final List<HashMap<String, String>> profiles = new ArrayList<HashMap<String, String>>();
	/**
	 * characters may deliver one text in several pieces, so the pieces are gathered here; the
	 * buffer is cleared at every element start and end.
	 */
	private final StringBuilder builder = new StringBuilder();
	private HashMap<String, String> profile = null;

	public List<HashMap<String, String>> getProfiles() {
		return profiles;
	}

	// A parser that is not namespace aware only fills in the qualified name.
	private static String elementName(String localName, String qName) {
		return (localName == null || localName.length() == 0) ? qName : localName;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (elementName(localName, qName).equalsIgnoreCase("user")) {
			profile = new HashMap<String, String>();
		}
		builder.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		String name = elementName(localName, qName);
		if (name.equalsIgnoreCase("user")) {
			if (profile != null) profiles.add(profile);
			profile = null;
		} else if (profile != null) {
			// Elements outside a user are skipped, and a repeated child name keeps only its last
			// value.
			profile.put(name.toLowerCase(), builder.toString().trim());
		}
		builder.setLength(0);
	}
}
