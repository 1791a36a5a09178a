/*
 * Puts a counting inner loader over a FileSystemResourceLoader under CachingResourceLoader, so
 * innerCalls shows which lookups reach the file tree. The tree holds a root bundle, a text and a
 * binary per-key value, and a promo folder valid from 2030. An update consumer lets the test swap
 * in a new tree and see checkForUpdate evict the cached region.
 */
package de.symetix.mappecc.resource;

import static de.symetix.mappecc.resource.Trees.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.Closeable;
import java.util.Map;

import org.jboss.cache.Cache;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CachingResourceLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Raised by each getResourceInfo call that reaches the inner loader.
     */
    private int innerCalls;

    @Test
    public void cachesLookupsInTheirWindowUntilAnUpdate() throws Exception {
        File work = tmp.newFolder("work");
        bundle(work, "app.xml", "title", "Root").setLastModified(1000000L);
        write(work, "app$terms$.properties", "file=terms.txt\ntype=text\n");
        write(work, "terms.txt", "Terms");
        // logo points at the same terms.txt as binary, so its value comes back as an InputStream.
        write(work, "app$logo$.properties", "file=terms.txt\ntype=binary\n");
        // A promo folder with only a start bounds the root value's window at 2030-01-01.
        write(work, "promo/$folder.properties", "validFrom=2030-01-01 00:00:00 +0000\n");
        bundle(work, "promo/app.xml", "title", "Promo");
        final FileSystemResourceLoader fs = loader(work);
        ResourceUpdateConsumer consumer = new ResourceUpdateConsumer();
        File fresh = new File(tmp.getRoot(), "new");
        consumer.setNewDirectoryPath(fresh.getPath());
        consumer.setTempDirectoryPath(new File(tmp.getRoot(), "temp").getPath());
        consumer.setWorkDirectoryPath(work.getPath());
        fs.setUpdateConsumer(consumer);

        CachingResourceLoader caching = new CachingResourceLoader();
        caching.setCache(new Cache<Object, Object>());
        caching.setCheckForUpdateInterval(0);
        caching.setInnerResourceLoader(new ParameterizedResourceLoader() {
            public ResourceInfo getResourceInfo(ResourceKey key, Map<String, Object> parameters) {
                innerCalls++;
                return fs.getResourceInfo(key, parameters);
            }

            public TimeslidedResourceKeySet getAllResourceKeys(Map<String, Object> parameters) {
                return fs.getAllResourceKeys(parameters);
            }

            public boolean checkForUpdate() {
                return fs.checkForUpdate();
            }
        });
        ResourceKey title = new ResourceKey("app", "title");

        // Two lookups with different now values that fall in the same window share one entry, so
        // only one inner call is made.
        assertEquals("Root", caching.getResourceInfo(title, params("now", utc("2025-01-01 00:00"), "lang", "de")).getValue());
        assertEquals("Root", caching.getResourceInfo(title, params("now", utc("2026-01-01 00:00"), "lang", "de")).getValue());
        assertEquals(1, innerCalls);
        // Other parameters make another entry.
        caching.getResourceInfo(title, params("now", utc("2026-01-01 00:00"), "lang", "en"));
        // Changing lang from de to en is a cache miss.
        assertEquals(2, innerCalls);
        // The cached entry is valid until the promo starts; after that the value is loaded again.
        assertEquals("Promo", caching.getResourceInfo(title, params("now", utc("2030-06-01 00:00"), "lang", "de")).getValue());
        // 2030-06-01 lies past the cached entry's window, so the value is reloaded and the
        // open-ended promo answers.
        assertEquals(3, innerCalls);
        // Readers and InputStreams are not cached.
        for (String key : new String[] {"terms", "terms", "logo", "logo"}) {
            ((Closeable) caching.getResourceInfo(new ResourceKey("app", key), params("now", utc("2025-01-01 00:00"))).getValue()).close();
        }
        // Each of the four Closeable values reaches the inner loader, 3 + 4 = 7. Each one is
        // closed to release its file.
        assertEquals(7, innerCalls);

        // An update of the inner loader evicts the region.
        Thread.sleep(20);
        // No new tree exists yet, so there is no update.
        assertFalse(caching.checkForUpdate());
        bundle(fresh, "app.xml", "title", "Swapped");
        Thread.sleep(20);
        // The new tree is found and the region evicted, so the same lookup reaches the inner
        // loader again (8) and reads Swapped.
        assertTrue(caching.checkForUpdate());
        assertEquals("Swapped", caching.getResourceInfo(title, params("now", utc("2030-06-01 00:00"), "lang", "de")).getValue());
        assertEquals(8, innerCalls);
    }
}
