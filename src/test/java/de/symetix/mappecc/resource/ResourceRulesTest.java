/*
 * Checks the file name rules of FileSystemResourceLoaderUtils and the window arithmetic of
 * TimeslideUtils. Each is tested first directly, then through a FileSystemResourceLoader over a
 * temporary tree.
 */
package de.symetix.mappecc.resource;

import static de.symetix.mappecc.resource.Trees.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileNamesEscapeSeparatorsAndPathCharacters() throws Exception {
        // '$' joins the tokens, so inside a token '$' becomes "~e", '/' becomes "!s", '~' becomes
        // "~~" and '!' becomes "!!". For example, "a$b/c~!" becomes "a~eb!sc~~!!".
        assertEquals("app$a~eb!sc~~!!$.properties",
                FileSystemResourceLoaderUtils.concatAndEscapeFileNameTokens("app", "a$b/c~!", ".properties"));
        assertArrayEquals(new String[] {"app", "a$b/c~!", ".properties"},
                FileSystemResourceLoaderUtils.tokenizeAndUnscapeFileName("app$a~eb!sc~~!!$.properties"));
        // A token that is only a trailing "~" comes back as null in that position.
        assertArrayEquals(new String[] {"a.xml", null}, FileSystemResourceLoaderUtils.tokenizeAndUnscapeFileName("a.xml$b~"));
        // "!x" is no valid escape, so the whole name is rejected with null.
        assertNull(FileSystemResourceLoaderUtils.tokenizeAndUnscapeFileName("a!x"));

        // Through the loader: a key with a slash, beside files whose names are no valid escapes.
        File work = tmp.newFolder("work");
        // "dir!sname" unescapes to the key dir/name.
        write(work, "app$dir!sname$.properties", "file=v.txt\ntype=text\n");
        write(work, "v.txt", "V");
        bundle(work, "app.xml", "title", "T");
        // The backup file and "notes!.txt" add no keys; only dir/name and title are listed.
        write(work, "app.xml~", "backup");
        write(work, "notes!.txt", "x");
        FileSystemResourceLoader loader = loader(work);
        Date now = new Date();
        assertTrue(loader.getResourceInfo(new ResourceKey("app", "dir/name"), params("now", now)).isValueSet());
        assertEquals(new HashSet<ResourceKey>(Arrays.asList(new ResourceKey("app", "dir/name"), new ResourceKey("app", "title"))),
                new HashSet<ResourceKey>(loader.getAllResourceKeys(params("now", now))));
    }

    @Test
    public void timeslidesNarrowToTheWindowAroundNow() throws Exception {
        TimeslideUtils.TimeslideInfos infos = new TimeslideUtils.TimeslideInfos();
        Date ten = new Date(10);
        // The arguments are the infos, now, validFrom, validUntil and update time. The window
        // 5..20 holds 10, so the call returns true and records the window and update 7.
        assertTrue(TimeslideUtils.adaptTimeslideInfos(infos, ten, new Date(5), new Date(20), 7));
        // A start of 15 lies after now, so the call returns false, yet it still caps minValidUntil
        // at 15.
        assertFalse(TimeslideUtils.adaptTimeslideInfos(infos, ten, new Date(15), null, 3));
        // An end equal to now counts as over, so the call returns false and raises maxValidFrom to
        // 10. The smaller update times leave 7 in place.
        assertFalse(TimeslideUtils.adaptTimeslideInfos(infos, ten, null, ten, 0));
        assertEquals(ten, infos.getMaxValidFrom());
        assertEquals(new Date(15), infos.getMinValidUntil());
        assertEquals(7, infos.getLatestUpdate());

        // Nested folders: the child's window is cut to the parent's.
        File work = tmp.newFolder("work");
        bundle(work, "app.xml", "title", "Root");
        write(work, "outer/$folder.properties", "validFrom=2030-01-10 00:00:00 +0000\nvalidUntil=2030-03-01 00:00:00 +0000\n");
        write(work, "outer/inner/$folder.properties", "validFrom=2030-02-01 00:00:00 +0000\nvalidUntil=2030-04-01 00:00:00 +0000\n");
        bundle(work, "outer/inner/app.xml", "title", "Inner");
        FileSystemResourceLoader loader = loader(work);
        // On Feb 15 inner answers, with a window from inner's start on Feb 1 to outer's end on Mar
        // 1.
        ResourceInfo info = loader.getResourceInfo(new ResourceKey("app", "title"), params("now", utc("2030-02-15 00:00")));
        assertEquals("Inner", info.getValue());
        assertEquals(utc("2030-02-01 00:00"), info.getValidFrom());
        assertEquals(utc("2030-03-01 00:00"), info.getValidUntil());
        // On Mar 15 outer has ended, so the root answers with a window starting at outer's end.
        info = loader.getResourceInfo(new ResourceKey("app", "title"), params("now", utc("2030-03-15 00:00")));
        assertEquals("Root", info.getValue());
        assertEquals(utc("2030-03-01 00:00"), info.getValidFrom());
    }
}
