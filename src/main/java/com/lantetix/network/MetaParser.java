package com.lantetix.network;

import com.lantetix.meta.ConfigItem;

import java.io.InputStream;

/**
 * Reads the points server's answer (code and points), which has the config answer's form.
 */
public class MetaParser {

	public static ConfigItem parseMeta(InputStream is) {
		return ConfigParser.parseConfig(is);
	}
}
