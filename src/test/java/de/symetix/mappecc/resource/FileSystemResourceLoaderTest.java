/*
 * Builds a folder tree in a temporary directory and checks how FileSystemResourceLoader chooses
 * among folders for given parameters. Each folder's $folder.properties can hold a criterion over
 * lang, clientVersion and now, a priority expression, or a validity window. Per-key .properties
 * files point to another file read as text or binary. Each answer carries its path, loader name,
 * last update and window. A lookup without now is refused, and an update consumer swaps in a new
 * tree.
 */
package de.symetix.mappecc.resource;

import static de.symetix.mappecc.resource.Trees.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemResourceLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File work;
    private FileSystemResourceLoader loader;
    private static final ResourceKey TITLE = new ResourceKey("app", "title");

    @Before
    public void tree() throws Exception {
        work = tmp.newFolder("work");
        // The modification times 1000000, 2000000 and 3000000 on the root, de and promo bundles
        // let the lastUpdate assertions tell the files apart.
        bundle(work, "app.xml", "title", "Root", "footer", "(c) root").setLastModified(1000000L);
        write(work, "app$logo$.properties", "file=logo.bin\ntype=binary\n");
        write(work, "logo.bin", new byte[] {1, 2, 3});
        write(work, "de/$folder.properties", "criterion=lang == 'de'\n");
        bundle(work, "de/app.xml", "title", "Hallo").setLastModified(2000000L);
        // The text is decoded with the declared ISO-8859-1, matching the bytes written on the next
        // line.
        write(work, "de/app$terms$.properties", "file=terms.txt\ntype=text\nencoding=ISO-8859-1\n");
        write(work, "de/terms.txt", "Grüße".getBytes(StandardCharsets.ISO_8859_1));
        // The criterion needs clientVersion at least 2.5 and a date after 2024-01-01. The priority
        // expression adds 10 to the priority passed in.
        write(work, "v25/$folder.properties", "criterion=version(clientVersion) >= version('2.5') && now >= date('2024-01-01')\n"
                + "priority=priority + 10\n");
        bundle(work, "v25/app.xml", "title", "New");
        write(work, "promo/$folder.properties",
                "validFrom=2030-01-01 00:00:00 +0000\nvalidUntil=2030-02-01 00:00:00 +0000\n");
        bundle(work, "promo/app.xml", "title", "Promo").setLastModified(3000000L);
        loader = loader(work);
    }

    /**
     * Runs one lookup with now, lang and clientVersion as parameters.
     */
    private ResourceInfo get(ResourceKey key, Date now, String lang, String clientVersion) {
        return loader.getResourceInfo(key, params("now", now, "lang", lang, "clientVersion", clientVersion));
    }

    @Test
    public void valuesFromTheChosenFolders() throws Exception {
        Date now = utc("2025-06-01 12:00");
        // The "de" folder (priority 1) beats the root; its path, update and window come with it.
        ResourceInfo info = get(TITLE, now, "de", "2.0");
        assertEquals("Hallo", info.getValue());
        // additionalSpec is the absolute path of the bundle that answered.
        assertEquals(new File(work, "de/app.xml").getAbsolutePath(), info.getAdditionalSpec());
        assertEquals("xmlValues", info.getLoaderName());
        // 3000000 is the promo bundle's time even though promo does not answer in 2025, so
        // lastUpdate is not just that of the answering file.
        assertEquals(3000000L, info.getLastUpdate());
        assertEquals(TimeslideUtils.earliestDate, info.getValidFrom());
        // The window runs from the earliest date until the promo folder starts.
        assertEquals(utc("2030-01-01 00:00"), info.getValidUntil());
        // For lang en the de criterion fails and the root answers.
        assertEquals("Root", get(TITLE, now, "en", "2.0").getValue());
        // de has no footer, so that key still comes from the root.
        assertEquals("(c) root", get(new ResourceKey("app", "footer"), now, "de", "2.0").getValue());
        // version() and date() in a criterion, a priority expression raising the folder above "de".
        assertEquals("New", get(TITLE, now, "de", "2.5.1").getValue());
        assertEquals("Hallo", get(TITLE, utc("2023-06-01 12:00"), "de", "2.5.1").getValue());
        // Inside the promo window.
        info = get(TITLE, utc("2030-01-15 00:00"), "en", "2.0");
        assertEquals("Promo", info.getValue());
        assertEquals(utc("2030-01-01 00:00"), info.getValidFrom());
        assertEquals(utc("2030-02-01 00:00"), info.getValidUntil());
        // Per-file values: text as a Reader in its encoding, binary as an InputStream.
        Object terms = get(new ResourceKey("app", "terms"), now, "de", "2.0").getValue();
        // The Reader decodes the umlauts in the declared ISO-8859-1.
        assertEquals("Grüße", IOUtils.toString((Reader) terms));
        ((Reader) terms).close();
        InputStream logo = (InputStream) get(new ResourceKey("app", "logo"), now, "de", "2.0").getValue();
        assertArrayEquals(new byte[] {1, 2, 3}, IOUtils.toByteArray(logo));
        logo.close();
        // A missing key, and keys listed for the chosen folders.
        info = get(new ResourceKey("app", "nothing"), now, "de", "2.0");
        // A missing key yields an info with no value set and a null value.
        assertFalse(info.isValueSet());
        assertNull(info.getValue());
        assertEquals(new HashSet<ResourceKey>(Arrays.asList(TITLE, new ResourceKey("app", "footer"),
                new ResourceKey("app", "logo"), new ResourceKey("app", "terms"))),
                new HashSet<ResourceKey>(loader.getAllResourceKeys(params("now", now, "lang", "de"))));
    }

    @Test
    public void missingNowIsRefused() {
        try {
            loader.getResourceInfo(TITLE, params("lang", "de"));
            // Reached only if no exception was thrown, which fails the test.
            fail();
        } catch (RuntimeException e) {
            // A lookup without now throws a RuntimeException whose message contains "mandatory".
            assertTrue(e.getMessage().contains("mandatory"));
        }
    }

    @Test
    public void priorityOfTheWrongTypeKeepsTheIncomingPriority() throws Exception {
        // priority evaluates to a string, not a number; zz has a criterion of true but no bundle.
        write(work, "odd/$folder.properties", "priority='high'\n");
        bundle(work, "odd/app.xml", "title", "Odd");
        write(work, "zz/$folder.properties", "criterion=true\n");
        loader = loader(work);
        Date now = utc("2025-06-01 12:00");
        // "odd" keeps priority 1 like "de"; the smaller path wins the tie, and later lookups still work.
        assertEquals("Hallo", get(TITLE, now, "de", "2.0").getValue());
        // For lang en, de fails its criterion, so odd answers ahead of the root.
        assertEquals("Odd", get(TITLE, now, "en", "2.0").getValue());
    }

    @Test
    public void updateConsumerSwapsInANewTree() throws Exception {
        // The consumer moves the content of the new directory into the work directory that the
        // loader reads.
        ResourceUpdateConsumer consumer = new ResourceUpdateConsumer();
        File fresh = new File(tmp.getRoot(), "new");
        consumer.setNewDirectoryPath(fresh.getPath());
        consumer.setTempDirectoryPath(new File(tmp.getRoot(), "temp").getPath());
        consumer.setWorkDirectoryPath(work.getPath());
        loader.setUpdateConsumer(consumer);
        Date now = utc("2025-06-01 12:00");
        assertEquals("Hallo", get(TITLE, now, "de", "2.0").getValue());
        assertFalse(loader.checkForUpdate());

        Thread.sleep(20);
        bundle(fresh, "app.xml", "title", "Swapped");
        assertTrue(loader.checkForUpdate());
        // After the swap the new directory no longer exists. The old tree is gone entirely: lang
        // de now reads Swapped, and footer is unset.
        assertFalse(fresh.exists());
        assertEquals("Swapped", get(TITLE, now, "de", "2.0").getValue());
        assertFalse(get(new ResourceKey("app", "footer"), now, "de", "2.0").isValueSet());
    }
}
