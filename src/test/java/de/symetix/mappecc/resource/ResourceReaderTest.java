/*
 * Stacks ResourceReader on ParameterizingResourceLoader on a FileSystemResourceLoader. The
 * parameter provider builds each query from the current date plus the shared call map. Changing
 * call between lookups therefore changes which folder answers. The test checks typed getters,
 * missing keys, and message formatting with resolved arguments.
 */
package de.symetix.mappecc.resource;

import static de.symetix.mappecc.resource.Trees.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readerOverAParameterizingLoader() throws Exception {
        File work = tmp.newFolder("work");
        // Values are stored as strings for the reader to convert: a comma list, an int, a long
        // beyond the int range, and the booleans TRUE and no.
        bundle(work, "app.xml", "greeting", "Hello %s, you have %s", "user", "guest", "colors", "red,green, blue",
                "max", "42", "big", "9000000000", "on", "TRUE", "off", "no");
        write(work, "de/$folder.properties", "criterion=lang == 'de'\n");
        bundle(work, "de/app.xml", "greeting", "Hallo %s, Sie haben %s", "user", "Gast");
        write(work, "app$terms$.properties", "file=terms.txt\ntype=text\n");
        write(work, "terms.txt", "Terms");

        final Map<String, Object> call = params("lang", "de");
        ParameterizingResourceLoader loader = new ParameterizingResourceLoader();
        loader.setInnerResourceLoader(loader(work));
        loader.setParameterProvider(new ParameterProvider() {
            public Map<String, Object> getQueryParameters(ResourceKey resourceKey) {
                // A fresh map on each query keeps putAll from changing call and supplies the now
                // that the file loader requires.
                Map<String, Object> p = params("now", new Date());
                p.putAll(call);
                return p;
            }
        });
        ResourceReader reader = new ResourceReader();
        reader.setResourceLoader(loader);

        assertEquals("Gast", reader.getString(new ResourceKey("app", "user")));
        // A per-key text file is read into a String by getString.
        assertEquals("Terms", reader.getString(new ResourceKey("app", "terms")));
        // The list is split at commas without trimming, so " blue" keeps its leading space.
        assertEquals(Arrays.asList("red", "green", " blue"), reader.getStringList(new ResourceKey("app", "colors")));
        assertEquals(Integer.valueOf(42), reader.getInteger(new ResourceKey("app", "max")));
        // 9000000000 exceeds the int range and is read as a Long.
        assertEquals(Long.valueOf(9000000000L), reader.getLong(new ResourceKey("app", "big")));
        // "TRUE" in upper case reads as true, and "no" reads as false.
        assertEquals(Boolean.TRUE, reader.getBoolean(new ResourceKey("app", "on")));
        assertEquals(Boolean.FALSE, reader.getBoolean(new ResourceKey("app", "off")));
        // A missing key gives null from both the reader and the loader.
        assertNull(reader.getString(new ResourceKey("app", "none")));
        assertNull(loader.getResource(new ResourceKey("app", "none")));
        // Message arguments that are resource keys are resolved, others pass as text.
        assertEquals("Hallo Gast, Sie haben 3", reader.getMessage(new ResourceKey("app", "greeting"), new ResourceKey("app", "user"), 3));
        // A missing key falls back to its path, followed by the arguments in brackets; with no
        // arguments, only the path is returned.
        assertEquals("app/none [a, 7]", reader.getMessage(new ResourceKey("app", "none"), "a", 7));
        assertEquals("app/none", reader.getMessage(new ResourceKey("app", "none")));
        // The provider reads call on each query, so switching to en takes effect at the next
        // lookup.
        call.put("lang", "en");
        assertEquals("Hello guest, you have 3", reader.getMessage(new ResourceKey("app", "greeting"), new ResourceKey("app", "user"), 3));
        assertTrue(loader.getAllResourceKeys().contains(new ResourceKey("app", "terms")));
    }
}
