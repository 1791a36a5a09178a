/*
 * Resolves resource keys through the configured ResourceLoader and converts the values to strings,
 * lists, numbers, booleans or formatted messages. Each typed getter goes through getString and the
 * private getResource(Object, boolean), which builds a ResourceKey and reaches the loader via
 * getResource(String, String). Strings, Integers and Longs are returned as their own text without
 * a lookup. A loader must be set before the first lookup.
 */
package de.symetix.mappecc.resource;

import de.symetix.mappecc.util.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.MissingResourceException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * utility class for reading resource-strings via a {@link ResourceLoader}.
 */
public class ResourceReader {
	private static final Log log = LogFactory.getLog(ResourceReader.class);

	/**
	 * Keys whose exact class is listed here are used as literal values: getInteger(42) never
	 * consults the loader, because the text "42" is parsed back to 42.
	 */
	private static final List<Class<?>> unresolvableClasses =
		Arrays.asList(String.class, Integer.class, Long.class);

	private ResourceLoader resourceLoader;

	public ResourceValue getResourceValue(ResourceKey key) {
		return getResourceLoader().getResourceInfo(key);
	}

	public Object getResource(String resourceBundleName, String key) {
		ResourceValue result = getResourceValue(new ResourceKey(resourceBundleName, key));
		return result == null ? null : result.getValue();
	}

	public String getResourceString(String resourceBundleName, String key) {
		return (String) getResource(resourceBundleName, key);
	}

	private Object getResource(Object resourceKey, boolean mayReturnNullIfNotFound) {
		Object result;

		if (resourceKey == null) {
			result = null;
		} else if (unresolvableClasses.contains(resourceKey.getClass())) {
			result = resourceKey.toString();
		} else {
			String bundleName;
			String keyName;

			// parse resource-key
			if (resourceKey instanceof ResourceKey) {
				ResourceKey resourceKeyTyped = (ResourceKey) resourceKey;
				bundleName = resourceKeyTyped.getBundleName();
				keyName = resourceKeyTyped.getKeyName();
			} else {
				// try resolving an unknown object
				bundleName = resourceKey.getClass().getSimpleName();
				// Any other object is looked up with its simple class name as the bundle and its
				// toString as the key, so an enum constant Msg.HELLO (toString not overridden)
				// becomes bundle "Msg", key "HELLO".
				keyName = resourceKey.toString();
			}

			// get value
			result = null;
			// A MissingResourceException from the loader is swallowed, so a missing bundle or key
			// is handled like a null value.
			try {
				result = getResource(bundleName, keyName);
			} catch (MissingResourceException e) {
			}
			if (result == null) {
				if (!mayReturnNullIfNotFound) {
					result = keyName;
				}
			}
		}

		return result;
	}

	public String getString(Object resourceKey) {
		Object resourceValue = getResource(resourceKey, true);
		String result;
		// Reader values are read to the end into one string; an IOException is rethrown unchecked.
		if (resourceValue instanceof Reader) {
			try {
				result = IOUtils.toString((Reader) resourceValue);
			} catch (IOException e) {
				throw new RuntimeException("Could not copy reader-input into string", e);
			}
		} else {
			result = StringUtils.toStringNullable(resourceValue);
		}
		return result;
	}

	public List<String> getStringList(Object resourceKey) {
		// get string and convert to array
		String stringListStr = getString(resourceKey);
		List<String> result;
		if (StringUtils.isNullOrEmpty(stringListStr)) {
			result = null;
		} else {
			// No trimming: "a, b" gives "a" and " b". String.split drops trailing empties, so
			// "a,b," gives two items, and the returned list is fixed-size.
			String[] tokens = stringListStr.split(",");
			result = Arrays.asList(tokens);
		}
		return result;
	}

	public Integer getInteger(Object resourceKey) {
		String resource = getString(resourceKey);
		// Non-numeric text such as "12a" throws NumberFormatException; getBoolean instead returns
		// false for anything but "true" in any case.
		return StringUtils.isNullOrEmpty(resource) ? null : Integer.valueOf(resource);
	}

	public Long getLong(Object resourceKey) {
		String resource = getString(resourceKey);
		return StringUtils.isNullOrEmpty(resource) ? null : Long.valueOf(resource);
	}

	public Boolean getBoolean(Object resourceKey) {
		String resource = getString(resourceKey);
		return StringUtils.isNullOrEmpty(resource) ? null : Boolean.valueOf(resource);
	}

	public Object[] getResources(Object... resourceKeys) {
		String[] result;
		if (resourceKeys == null) {
			result = null;
		} else {
			int nofValues = resourceKeys.length;
			// Typed as Object[] but filled with strings, so it can be passed straight to
			// String.format as arguments.
			result = new String[nofValues];
			for (int i = 0; i < nofValues; i++) {
				result[i] = getString(resourceKeys[i]);
			}
		}
		return result;
	}

	public String getMessage(Object messageKey, Object... args) {
		return getMessageInternal(messageKey, true, args);
	}

	public String getMessageUnresolveArgs(Object messageKey, Object... args) {
		return getMessageInternal(messageKey, false, args);
	}

	private String getMessageInternal(Object messageKey, boolean resolveArgs, Object... args) {
		String message;

		if (messageKey == null) {
			message = null;
		} else {
			// try to resolve key and resolve format-args
			message = getString(messageKey);
			Object[] resolvedArgs = null;
			if (resolveArgs) {
				// An empty or null args array leaves resolvedArgs null, so the message is returned
				// unformatted and a literal % stays as written.
				if (args != null && args.length > 0) {
					resolvedArgs = getResources(args);
				}
			} else {
				// Args pass through unchanged here and keep their types; resolved args are
				// strings, so a %d placeholder fails with them.
				resolvedArgs = args;
			}

			// create message
			if (message != null) {
				if (resolvedArgs != null) {
					try {
						message = String.format(message, resolvedArgs);
					} catch (IllegalFormatException e) {
						log.error("Message couldn't be formatted. MsgKey: " + messageKey
							+ ", Format: '" + message + "'.", e);
					}
				}
			} else {
				// not found, so just take toString() of the key + args
				message = messageKey.toString();
				// An unfound key FOO with args 1 and 2 yields "FOO [1, 2]".
				if (resolvedArgs != null) {
					message += " " + Arrays.toString(resolvedArgs);
				}
			}
		}

		return message;
	}

	public ResourceLoader getResourceLoader() {
		return resourceLoader;
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

}
