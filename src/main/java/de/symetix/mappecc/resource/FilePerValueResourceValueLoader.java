package de.symetix.mappecc.resource;

import de.symetix.mappecc.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanNameAware;

/**
 * {@link FileSystemResourceValueLoader Resource loader} implementation that expects one file per {@link ResourceKey
 * resoure key} property.
 * 
 */
public class FilePerValueResourceValueLoader extends CachingAllResourceKeysValueLoader implements
        FileSystemResourceValueLoader, BeanNameAware {

    /**
     * Charset name used when the properties file gives no encoding.
     */
    private static final String DEFAULT_ENCODING = "UTF8";

    /**
     * Settings read from a resource's properties file: the value file name, whether it is text,
     * and its encoding.
     */
    private static class ResourceProperties {
        private final String fileName;
        private final boolean isTextResource;
        private final String encoding;

        public ResourceProperties(final String fileName, final boolean isTextResource, final String encoding) {
            this.fileName = fileName;
            this.isTextResource = isTextResource;
            this.encoding = encoding;
        }

        public String getFileName() {
            return fileName;
        }

        public String getEncoding() {
            return encoding;
        }

        public boolean isTextResource() {
            return isTextResource;
        }
    }

    /**
     * The name of the property key containing the resource file
     */
    public static final String FILE_PROPERTY_KEY_NAME = "file";
    /**
     * The name of the property key containing the type of resource
     */
    public static final String TYPE_PROPERTY_KEY_NAME = "type";
    /**
     * The value for the type property key specifying that the file is handled as text
     */
    public static final String TYPE_SPEC_TEXT = "text";
    /**
     * The value for the type property key specifying that the file is not handled as text
     */
    public static final String TYPE_SPEC_BINARY = "binary";
    /**
     * The name of the property key containing the encoding of text resources
     */
    public static final String ENCODING_PROPERTY_KEY_NAME = "encoding";

    private static final String PROPERTY_FILE_SUFFIX = ".properties";
    private static final Log log = LogFactory.getLog(FilePerValueResourceValueLoader.class);

    private String beanName;

    /**
     * Returns null when there is no usable properties file for the key or its value file is
     * missing, meaning the resource is not in this directory.
     */
    @Override
    public ResourceInfo loadResourceValue(final ResourceKey resourceKey, final File directory,
            final Date validFrom, final Date validUntil) {

        // read resource properties
        final ResourceProperties resourceProps = getResourceProperties(directory, resourceKey);

        // if properties cannot be read, the resource was not found in
        // this directory
        final ResourceInfo info;
        if (resourceProps == null) {
            info = null;
        } else {

            // check if file exists. Note that a resourceProps instance is
            // returned only if the file set for the resource has a
            // non-empty value.
            File file = new File(directory, resourceProps.getFileName());
            // The value file is resolved relative to the same directory as the properties file.
            if (!file.exists()) {
                info = null;
            } else {
                // build resource object
                final Object value;
                try {
                    // A text resource becomes a Reader in the configured encoding; an unknown
                    // encoding fails here, before the file is opened, and is wrapped in a
                    // RuntimeException. A binary resource
                    // is the raw stream. In both cases the open stream is handed out as the value
                    // and is not closed here.
                    if (resourceProps.isTextResource()) {
                        final Charset encoding = Charset.forName(resourceProps.getEncoding());
                        final FileInputStream in = new FileInputStream(file);
                        value = new InputStreamReader(in, encoding);
                    } else {
                        value = new FileInputStream(file);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Could not build result", e);
                }
                // The additional spec is the file's absolute path and the loader name is the bean
                // name. The file's modification time is used as the update time.
                info = new ResourceInfo(resourceKey, file.getAbsolutePath(), beanName, value, true,
                        file.lastModified(), validFrom, validUntil, null);
            }
        }

        return info;
    }

    /**
     * Reads the properties file for the key, named from its bundle name, key name and
     * ".properties". Returns null unless it gives a non-empty "file" value.
     */
    private ResourceProperties getResourceProperties(final File directory, final ResourceKey resourceKey) {
        String fileName = null;

        // read properties file
        final String propertiesFilePath = FileSystemResourceLoaderUtils.concatAndEscapeFileNameTokens(
                resourceKey.getBundleName(), resourceKey.getKeyName(), PROPERTY_FILE_SUFFIX);
        boolean isTextResource = false;
        String encoding = DEFAULT_ENCODING;

        Properties props = null;
        final File file = new File(directory, propertiesFilePath);
        // A missing properties file leaves props null, so the method returns null.
        if (file.exists()) {
            try {
                final InputStream inputStream = new FileInputStream(file);
                try {
                    props = new Properties();
                    props.load(inputStream);
                } finally {
                    inputStream.close();
                }
            } catch (IOException e) {
                log.error("Couldn't load resource properties rom path " + propertiesFilePath, e);
                props = null;
            }
        }
        if (props != null) {
            // read file path
            if (props.containsKey(FILE_PROPERTY_KEY_NAME)) {
                fileName = props.getProperty(FILE_PROPERTY_KEY_NAME);
            }
            // read type spec.
            if (props.containsKey(TYPE_PROPERTY_KEY_NAME)) {
                // The type is trimmed before comparison. Any value other than "text" or "binary"
                // is logged and the resource is treated as binary.
                final String typeStr = props.getProperty(TYPE_PROPERTY_KEY_NAME).trim();
                if (TYPE_SPEC_TEXT.equals(typeStr)) {
                    isTextResource = true;
                } else if (!TYPE_SPEC_BINARY.equals(typeStr)) {
                    log.warn("Illegal type spec. '" + typeStr + "'.");
                }
            }
            if (props.containsKey(ENCODING_PROPERTY_KEY_NAME)) {
                // The encoding is only trimmed here, not checked. An invalid name only fails when
                // the value is opened.
                encoding = props.getProperty(ENCODING_PROPERTY_KEY_NAME).trim();
            }
        }
        // An absent or empty "file" property means the resource is not defined here, even if a
        // type or encoding was given.
        return StringUtils.isNullOrEmpty(fileName) ? null : new ResourceProperties(fileName, isTextResource,
                encoding);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.beans.factory.BeanNameAware#setBeanName(java.lang.String)
     */
    @Override
    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    /**
     * Only a file name that splits into exactly three tokens, the third being ".properties", gives
     * a key, built from the first two tokens. Any other name, or one that fails to split, gives
     * null.
     */
    @Override
    protected Collection<ResourceKey> findAllKeys(File file) {
        LinkedList<ResourceKey> result = null;
        String[] fileNameTokens;
        try {
            fileNameTokens = FileSystemResourceLoaderUtils.tokenizeAndUnscapeFileName(file.getName());
        } catch (Exception e) {
            return result;
        }
        // A name that is no valid escape gives null tokens.
        if (fileNameTokens != null && (fileNameTokens.length == 3) && PROPERTY_FILE_SUFFIX.equals(fileNameTokens[2])) {
            result = new LinkedList<ResourceKey>();
            result.add(new ResourceKey(fileNameTokens[0], fileNameTokens[1]));
        }
        return result;
    }

}
