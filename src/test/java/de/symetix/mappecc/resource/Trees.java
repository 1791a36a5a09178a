/*
 * Test helpers that lay out files under a folder and assemble the loader chain that reads them.
 * Tests first write their tree with write or bundle, then call loader on the same folder, so the
 * loader sees every file already in place. The loader wires a JexlEnginePool into a
 * ResourceDirectoryFinder and registers two value loaders, one for XML property bundles and one
 * for values kept in separate files. params and utc build parameter maps and zone-independent
 * dates for use in assertions.
 */
package de.symetix.mappecc.resource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Builds resource trees in a folder and wires the loaders over them as a caller does. */
public final class Trees {

    /**
     * Only static helpers, so no instance is ever created.
     */
    private Trees() {}

    /** Writes text (UTF-8) to dir/path, creating folders. */
    public static File write(File dir, String path, String text) throws IOException {
        // Encodes as UTF-8, which matches the encoding that bundle declares in its XML header.
        return write(dir, path, text.getBytes(StandardCharsets.UTF_8));
    }

    public static File write(File dir, String path, byte[] bytes) throws IOException {
        File f = new File(dir, path);
        // Creates missing parent folders so nested paths work; Files.write then creates the file
        // or replaces it.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** A bundle file in Properties.loadFromXML form from key, value pairs. */
    public static File bundle(File dir, String path, String... keyValues) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n");
        // Pairs are read two at a time, so an odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            // Keys and values go into the XML verbatim, so callers must pass text without markup
            // characters such as <, & or quotes.
            sb.append("<entry key=\"").append(keyValues[i]).append("\">").append(keyValues[i + 1]).append("</entry>\n");
        }
        return write(dir, path, sb.append("</properties>\n").toString());
    }

    public static FileSystemResourceLoader loader(File work) {
        // The pool is sized and initialised before the finder receives it.
        JexlEnginePool pool = new JexlEnginePool();
        pool.setPoolSize(2);
        pool.init();
        ResourceDirectoryFinder finder = new ResourceDirectoryFinder();
        finder.setJexlEnginePool(pool);
        PropertyFileResourceValueLoader xml = new PropertyFileResourceValueLoader();
        xml.setPropertyFileLoader(new de.symetix.mappecc.util.PropertyFileLoader());
        xml.setBeanName("xmlValues");
        FilePerValueResourceValueLoader files = new FilePerValueResourceValueLoader();
        files.setBeanName("fileValues");
        FileSystemResourceLoader loader = new FileSystemResourceLoader();
        loader.setWorkDirectoryPath(work.getPath());
        loader.setResourceDirectoryFinder(finder);
        // Both value loaders are registered in this order; the bean names set above tell them
        // apart.
        loader.setValueLoaders(Arrays.<FileSystemResourceValueLoader>asList(xml, files));
        return loader;
    }

    public static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Keys are cast to String, so a non-String key throws ClassCastException; a later
            // duplicate key replaces the earlier value.
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    /** "yyyy-MM-dd HH:mm" in UTC. */
    public static Date utc(String s) {
        // The Z field parses the appended "+0000" offset, so the result does not depend on the
        // JVM's default time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
        try {
            return f.parse(s + " +0000");
        } catch (ParseException e) {
            // A malformed input is rethrown unchecked with the input text as its message, so
            // callers need no checked exception.
            throw new IllegalArgumentException(s, e);
        }
    }
}
