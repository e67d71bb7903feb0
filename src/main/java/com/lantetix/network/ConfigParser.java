package com.lantetix.network;

import android.util.Xml;

import com.lantetix.meta.ConfigItem;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the server's XML answer, as PointsManager.parseReportConfig reads its own: tag names match
 * case-insensitively and a repeated tag overwrites the earlier value.
 */
public class ConfigParser {

	/**
	 * Returns null when the answer is not readable XML.
	 */
	public static ConfigItem parseConfig(InputStream is) {
		ConfigItem item = new ConfigItem();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equalsIgnoreCase("code")) {
						item.setCode(parser.nextText().trim());
					} else if (name.equalsIgnoreCase("points")) {
						item.setPoints(parser.nextText().trim());
					} else if (name.equalsIgnoreCase("url")) {
						item.setUrl(parser.nextText().trim());
					} else if (name.equalsIgnoreCase("itgl")) {
						item.setItglAddress(parser.nextText().trim());
					} else if (name.equalsIgnoreCase("image")) {
						item.setImage(parser.nextText().trim());
					}
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return item;
	}
}
