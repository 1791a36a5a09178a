/*
 * Serves resource values from XML property files, one file per bundle, named after the bundle plus
 * ".xml" inside a given directory. Loaded Properties are held in a file-based SecondLevelCache.
 * Its data provider reads through the PropertyFileLoader, so setPropertyFileLoader must be called
 * before any lookup. loadResourceValue resolves the bundle file and reads a single key from it.
 * findAllKeys, which the caching base class calls, turns a bundle file back into the keys it
 * holds.
 */
package de.symetix.mappecc.resource;

import de.symetix.mappecc.util.PropertyFileLoader;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanNameAware;

public class PropertyFileResourceValueLoader extends CachingAllResourceKeysValueLoader implements
		FileSystemResourceValueLoader, BeanNameAware {

	private static final String RESOURCE_FILE_POSTFIX = ".xml";

	private static final Log log = LogFactory.getLog(PropertyFileResourceValueLoader.class);
	private String beanName;
	private PropertyFileLoader propertyFileLoader;
	/**
	 * The cache is keyed by property file. Lookups and key listing share the same cached
	 * Properties.
	 */
	private SecondLevelCache<Properties> propertiesCache = new SecondLevelCache<Properties>(
			SecondLevelCache.CacheMode.FileBased);

	public PropertyFileResourceValueLoader() {}

	@Override
	public void forceUpdate() {
		super.forceUpdate();
		this.propertiesCache.forceUpdate();
	}

	@Override
	public ResourceInfo loadResourceValue(ResourceKey resourceKey, File file, Date validFrom, Date validUntil) {
		File propertyFile = getFileForBundle(resourceKey, file);
		ResourceInfo info;
		// A missing bundle file yields null rather than an error.
		if (!propertyFile.exists()) {
			info = null;
		} else {
			try {
				Properties properties = loadPropertiesFromFile(propertyFile);
				if (properties == null) {
					return null;
				}
				String value = properties.getProperty(resourceKey.getKeyName());
				// getProperty returns null both for an absent key and for a non-String value. The
				// containsKey check keeps the second case, which yields an info whose value is
				// null but still counts as set.
				if (value == null && (!properties.containsKey(resourceKey.getKeyName()))) {
					return null;
				}
				// The absolute file path serves as the additional spec, the bean name as the
				// loader name, and the file's modification time as lastUpdate. No resource is
				// overridden.
				info = new ResourceInfo(resourceKey, propertyFile.getAbsolutePath(),
						beanName, value, true, propertyFile.lastModified(), validFrom, validUntil, null);
			} catch (IOException e) {
				log.error("Couldn't load resource file " + propertyFile.getAbsolutePath(), e);
				return null;
			}
		}
		return info;
	}

	public File getFileForBundle(ResourceKey resourceKey, File file) {
		// Bundle name and suffix form one token, so for bundle "abc" the file is "abc.xml" after
		// escaping. findAllKeys accepts only names that tokenize back to exactly one token.
		return new File(file,
				FileSystemResourceLoaderUtils.concatAndEscapeFileNameTokens(resourceKey.getBundleName()
						+ RESOURCE_FILE_POSTFIX));
	}

	@Override
	protected Collection<ResourceKey> findAllKeys(File keyFile) {
		// Returns null for a file that is no bundle. For a bundle file whose properties could not
		// be read, it returns an empty set.
		Collection<ResourceKey> result = null;
		String[] fileNameTokens;
		try {
			fileNameTokens = FileSystemResourceLoaderUtils.tokenizeAndUnscapeFileName(keyFile.getName());
		} catch (Exception e) {
			// A name the tokenizer rejects is treated as no bundle, not as an error.
			return result;
		}
		// Only names that form a single token and end in ".xml" are bundles. For example,
		// "abc.xml" gives bundle "abc". Anything else yields null, as does a name that is no valid
		// escape (tokens null, or a null token such as for "abc.xml~").
		if (fileNameTokens != null && fileNameTokens.length == 1 && fileNameTokens[0] != null) {
			String fileName = fileNameTokens[0];
			if (fileName.endsWith(RESOURCE_FILE_POSTFIX)) {
				// Strips ".xml" from the end: "abc.xml" gives "abc".
				String bundleName = fileName.substring(0, fileName.length() - RESOURCE_FILE_POSTFIX.length());
				Collection<String> keyStrings = findAllKeyStrings(keyFile);
				result = new HashSet<ResourceKey>();
				// keyStrings is null if the file could not be loaded
				if (keyStrings != null) {
					for (String keyString : keyStrings) {
						result.add(new ResourceKey(bundleName, keyString));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns null on any load failure or null Properties. Otherwise it returns only the names
	 * whose key and value are both Strings.
	 */
	private Collection<String> findAllKeyStrings(File file) {
		Set<String> result = null;
		Properties properties;
		try {
			properties = loadPropertiesFromFile(file);
			if (properties == null) {
				return result;
			}
		} catch (Exception e) {
			return result;
		}
		// stringPropertyNames skips entries with non-String values, so such keys are not listed
		// even though loadResourceValue can still return them.
		result = properties.stringPropertyNames();
		return result;
	}

	private Properties loadPropertiesFromFile(File propertyFile) throws IOException {
		return propertiesCache.getCachedData(propertyFile);
	}

	public PropertyFileLoader getPropertyFileLoader() {
		return propertyFileLoader;
	}

	public void setPropertyFileLoader(PropertyFileLoader propertyFileLoader) {
		this.propertyFileLoader = propertyFileLoader;
		// Installs the cache's data provider. Until this setter runs, the cache has nothing to
		// load from.
		this.propertiesCache.setCacheDataProvider(new PropertyCacheDataProvider(propertyFileLoader));
	}

	public String getBeanName() {
		return beanName;
	}

	@Override
	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	/**
	 * Data provider the cache calls on a miss. It parses the file as XML properties through the
	 * injected loader.
	 */
	private static class PropertyCacheDataProvider implements SecondLevelCacheDataProvider<Properties> {

		private PropertyFileLoader propertyFileLoader;

		public PropertyCacheDataProvider(PropertyFileLoader propertyFileLoader) {
			this.propertyFileLoader = propertyFileLoader;
		}

		@Override
		public Properties getDataToBeCached(File key) throws IOException {
			return this.propertyFileLoader.loadFromXML(key);
		}

	}

}
