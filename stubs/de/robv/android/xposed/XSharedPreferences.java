// Stand-in for the Xposed framework (de.robv.android.xposed:api, not served here): reads another
// package's preferences, the XML file that Android's SharedPreferences write, from the package's data
// folder: the system property xposed.dataDir, by default the device's own /data/data/<package>.
package de.robv.android.xposed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class XSharedPreferences {
	private final File theFile;
	private final Map<String, String> theValues = new HashMap<>();

	public XSharedPreferences(String packageName, String prefFileName) {
		String dataDir = System.getProperty("xposed.dataDir", "/data/data/" + packageName);
		theFile = new File(dataDir, "shared_prefs/" + prefFileName + ".xml");
	}

	public synchronized void reload() {
		theValues.clear();
		if (!theFile.isFile()) return;
		try {
			NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(theFile).getDocumentElement().getChildNodes();
			for (int i = 0; i < entries.getLength(); i++) {
				if (entries.item(i) instanceof Element) {
					Element entry = (Element) entries.item(i);
					theValues.put(entry.getAttribute("name"), entry.hasAttribute("value") ? entry.getAttribute("value") : entry.getTextContent());
				}
			}
		} catch (Exception unreadable) {
			theValues.clear(); // As the framework does, an unreadable file reads as empty.
		}
	}

	public synchronized boolean getBoolean(String key, boolean defValue) {
		String value = theValues.get(key);
		return value == null ? defValue : Boolean.parseBoolean(value);
	}

	public synchronized float getFloat(String key, float defValue) {
		String value = theValues.get(key);
		return value == null ? defValue : Float.parseFloat(value);
	}
}
