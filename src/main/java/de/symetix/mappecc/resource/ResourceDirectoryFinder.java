/*
 * Builds the ResourceDirectory tree under a root directory. readResourceDirectory goes through a
 * directory-based SecondLevelCache, whose provider calls getResourceDirectory. That method
 * recurses into each included subdirectory through readResourceDirectory again, so every subtree
 * is cached under its own directory. A directory's "$folder.properties" file supplies the
 * criterion and priority JEXL expressions, compiled with an engine from the pool, and the validity
 * dates. setJexlEnginePool must run before the first read.
 */
package de.symetix.mappecc.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class ResourceDirectoryFinder {

	private static final String CRITERION_PROPERTY_NAME = "criterion";
	private static final String PRIORITY_PROPERTY_NAME = "priority";
	private static final String VALIDFROM_PROPERTY_NAME = "validFrom";
	private static final String VALIDUNTIL_PROPERTY_NAME = "validUntil";
	
	private static final String PROPERTY_FILE_NAME = "$folder.properties";

	private static final Log LOG = LogFactory.getLog(ResourceDirectoryFinder.class);

	private JexlEnginePool jexlEnginePool;

	/**
	 * Entries are compared exactly against child directory names; they are not patterns. The
	 * default list excludes ".svn", and setting the list to null turns exclusion off.
	 */
	private List<String> excludePatterns = new ArrayList<String>();

	private SecondLevelCache<ResourceDirectory> resourceDirectoriesCache;

	/**
	 * SimpleDateFormat is not thread-safe, so each thread keeps its own instance. Dates need the
	 * form year-month-day, 24-hour time and a numeric zone offset.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		}
	};

	JexlEngine getJexlEngine() {
		return this.jexlEnginePool.get();
	}

	public ResourceDirectoryFinder() {
		this.excludePatterns.add(".svn");
		// The provider holds this finder, so cache misses call back into getResourceDirectory.
		this.resourceDirectoriesCache = new SecondLevelCache<ResourceDirectory>(SecondLevelCache.CacheMode.DirectoryBased);
		this.resourceDirectoriesCache.setCacheDataProvider(new ResourceDirectoryDataProvider(this));
	}

	public ResourceDirectory readResourceDirectories(String rootPath) {
		return rootPath == null ? null : readResourceDirectory(new File(rootPath));
	}

	public void forceUpdate() {
		this.resourceDirectoriesCache.forceUpdate();
	}

	public ResourceDirectory readResourceDirectory(File resourceDirectory) {
		try {
			return resourceDirectory == null ? null : this.resourceDirectoriesCache.getCachedData(
					resourceDirectory);
		} catch (IOException e) {
			// Callers get an unchecked exception instead of IOException.
			throw new RuntimeException(e);
		}
	}

	protected ResourceDirectory getResourceDirectory(JexlEngine jexlEngine,
			File resourceDirectory) {
		// listFiles returns null when the path is no directory or cannot be read. The node then
		// has no children.
		File[] childFiles = resourceDirectory.listFiles();
		List<ResourceDirectory> children = null;
		if (childFiles != null) {
			for (File childFile : childFiles) {
				if (childFile.isDirectory()) {
					if (this.excludePatterns == null || !this.excludePatterns.contains(childFile.getName())) {
						// The list is created on the first included subdirectory, which keeps
						// children null when there is none. Null child results are skipped.
						if (children == null) {
							children = new ArrayList<ResourceDirectory>();
						}
						ResourceDirectory child = readResourceDirectory(childFile);
						if (child != null) {
							children.add(child);
						}
					}
				}
			}
		}
		Date validFrom = null;
		Date validUntil = null;
		Expression criterion = null;
		Expression priorityExpression = null;
		// Any failure, whether reading the file, compiling an expression or parsing a date, makes
		// this directory null. The parent then drops it together with its whole subtree.
		try {
			Properties directoryProperties = getDirectoryProperties(resourceDirectory);
			if (directoryProperties != null) {
				criterion = getCriterionPropertyExpression(directoryProperties, jexlEngine,
						CRITERION_PROPERTY_NAME);
				priorityExpression = getPriorityPropertyExpression(directoryProperties, jexlEngine,
						PRIORITY_PROPERTY_NAME);
				validFrom = getValidFrom(directoryProperties);
				validUntil = getValidUntil(directoryProperties);
			}
		} catch (Exception e) {
			LOG.warn("Couldn't read resource directory criterion.", e);
			return null;
		}
		return new ResourceDirectory(resourceDirectory, criterion, priorityExpression, children, validFrom, validUntil);
	}

	private Date getValidFrom(Properties directoryProperties) throws ParseException {
		String property = directoryProperties.getProperty(VALIDFROM_PROPERTY_NAME);
		// A missing or empty value means no lower bound. An unparseable value throws
		// ParseException, which getResourceDirectory catches.
		return property == null || property.length() == 0 ? null : dateFormatter.get().parse(property);
	}

	private Date getValidUntil(Properties directoryProperties) throws ParseException {
		String property = directoryProperties.getProperty(VALIDUNTIL_PROPERTY_NAME);
		return property == null || property.length() == 0 ? null : dateFormatter.get().parse(property);
	}

	private Properties getDirectoryProperties(File resourceDirectory) throws IOException {
		File propertyFile = new File(resourceDirectory, PROPERTY_FILE_NAME);
		Properties prop;
		// Without a property file, all four settings stay null and the directory has no criterion
		// or priority.
		if (!propertyFile.exists()) {
			prop = null;
		} else {
			// The stream is closed in the finally block even when load fails.
			FileInputStream fileStream = new FileInputStream(propertyFile);
			prop = new Properties();
			try {
				prop.load(fileStream);
			} finally {
				fileStream.close();
			}
		}
		return prop;
	}

	private Expression getCriterionPropertyExpression(Properties directoryProperties, final JexlEngine jexlEngine,
			String expressionPropertyName)
			throws IOException {
		String criterionString = directoryProperties.getProperty(expressionPropertyName);
		// A missing property gives no expression. A JEXL syntax error throws, which makes the
		// directory null in getResourceDirectory.
		return criterionString == null ? null : jexlEngine.createExpression(criterionString);
	}

	private Expression getPriorityPropertyExpression(Properties directoryProperties, final JexlEngine jexlEngine,
			String expressionPropertyName)
			throws IOException {
		String priorityString = directoryProperties.getProperty(expressionPropertyName);
		return priorityString == null ? null : jexlEngine.createExpression(priorityString);
	}

	public List<String> getExcludePatterns() {
		return excludePatterns;
	}

	public void setExcludePatterns(List<String> excludePatterns) {
		this.excludePatterns = excludePatterns;
	}

	/**
	 * Cache data provider that builds a node only for an existing directory and returns null for
	 * anything else. Each build draws the next engine from the pool.
	 */
	private static class ResourceDirectoryDataProvider implements SecondLevelCacheDataProvider<ResourceDirectory> {

		private ResourceDirectoryFinder owner;

		public ResourceDirectoryDataProvider(ResourceDirectoryFinder owner) {
			this.owner = owner;
		}

		@Override
		public ResourceDirectory getDataToBeCached(File key) throws IOException {
			return key != null && key.exists()
					&& key.isDirectory() ? this.owner.getResourceDirectory(this.owner.getJexlEngine(), key)
					: null;
		}

	}

	@Required
	public void setJexlEnginePool(JexlEnginePool jexlEnginePool) {
		this.jexlEnginePool = jexlEnginePool;
	}

}
