/*
 * Combines two FileSystemResourceLoaders, special before base. The first child holding a value
 * valid at now answers. The window is cut around now, and the last update comes from all children,
 * not just the one that answered. Keys are collected from both children.
 */
package de.symetix.mappecc.resource;

import static de.symetix.mappecc.resource.Trees.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CombinedResourceLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstChildWithAValidValueWins() throws Exception {
        File special = tmp.newFolder("special");
        write(special, "sale/$folder.properties",
                "validFrom=2030-01-01 00:00:00 +0000\nvalidUntil=2030-02-01 00:00:00 +0000\n");
        // The sale bundle is newer (5000000) than the base bundle (4000000); that newer time is
        // expected even when base answers.
        bundle(special, "sale/app.xml", "title", "Sale").setLastModified(5000000L);
        File base = tmp.newFolder("base");
        bundle(base, "app.xml", "title", "Base", "footer", "Foot").setLastModified(4000000L);
        CombinedResourceLoader combined = new CombinedResourceLoader();
        combined.setChildResourceLoaders(Arrays.<ParameterizedResourceLoader>asList(loader(special), loader(base)));
        ResourceKey title = new ResourceKey("app", "title");

        ResourceInfo info = combined.getResourceInfo(title, params("now", utc("2030-01-10 00:00")));
        assertEquals("Sale", info.getValue());
        // Inside the sale, the window is the sale folder's own.
        assertEquals(utc("2030-01-01 00:00"), info.getValidFrom());
        assertEquals(utc("2030-02-01 00:00"), info.getValidUntil());
        // Outside the sale the second child answers, valid until the sale starts.
        info = combined.getResourceInfo(title, params("now", utc("2029-12-01 00:00")));
        assertEquals("Base", info.getValue());
        // Base answers, yet lastUpdate is the sale's 5000000. The window ends where the sale,
        // which would answer then, begins.
        assertEquals(5000000L, info.getLastUpdate());
        assertEquals(TimeslideUtils.earliestDate, info.getValidFrom());
        assertEquals(utc("2030-01-01 00:00"), info.getValidUntil());
        // No child has the key, so the result has no value set rather than being null.
        assertFalse(combined.getResourceInfo(new ResourceKey("app", "none"), params("now", utc("2029-12-01 00:00"))).isValueSet());

        TimeslidedResourceKeySet keys = combined.getAllResourceKeys(params("now", utc("2030-01-10 00:00")));
        // The keys are the union of both children, and their window is the sale's, since now lies
        // in it.
        assertEquals(new HashSet<ResourceKey>(Arrays.asList(title, new ResourceKey("app", "footer"))), new HashSet<ResourceKey>(keys));
        assertEquals(utc("2030-01-01 00:00"), keys.getValidFrom());
        assertEquals(utc("2030-02-01 00:00"), keys.getValidUntil());
    }
}
