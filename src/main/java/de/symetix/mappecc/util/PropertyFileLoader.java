/*
 * Loads a Properties object from an XML properties file, returning null when the file does not
 * exist.
 */
package de.symetix.mappecc.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties-Loader.
 * 
 */

public class PropertyFileLoader {

	public Properties loadFromXML(File file) throws IOException {
		Properties properties;
		if (!file.exists()) {
			properties = null;
		} else {
			InputStream inputStream = new FileInputStream(file);
			try {
				properties = new Properties();
				properties.loadFromXML(inputStream);
			} finally {
				// Runs in finally, so the stream is closed even when the XML cannot be parsed.
				inputStream.close();
			}
		}
		return properties;
	}

}
