/*
 * Tests three helpers in util. StringTokenizer escapes the separator and the escape character when
 * it joins tokens, and reverses that when it splits them. Version compares dotted numbers part by
 * part, and IoUtils.readFromStream reads an exact byte count.
 */
package de.symetix.mappecc.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

public class UtilRulesTest {

    @Test
    public void tokenizerEscapesTheSeparatorAndKeepsEmptyTokens() {
        StringTokenizer tokenizer = new StringTokenizer();
        // The comma inside a token is written as "$c" and a literal "$" as "$$", so "a,b", "x",
        // "$" join to "a$cb,x,$$".
        assertEquals("a$cb,x,$$", tokenizer.concatenate("a,b", "x", "$"));
        assertArrayEquals(new String[] {"a,b", "x", "$"}, tokenizer.tokenize("a$cb,x,$$"));
        // Empty tokens are kept, including one after a trailing separator.
        assertArrayEquals(new String[] {"a", "", "b", ""}, tokenizer.tokenize("a,,b,"));
        // An unknown escape such as "$x" makes that token null without failing the others.
        assertArrayEquals(new String[] {"ok", null}, tokenizer.tokenize("ok,a$x"));
        assertEquals("", tokenizer.concatenate());
        // No tokens give an empty string, while a null array gives null.
        assertNull(tokenizer.concatenate((String[]) null));
        tokenizer.setSeparatorChar(';');
        // With ';' as separator the comma needs no escape any more.
        assertEquals("a,b;c", tokenizer.concatenate("a,b", "c"));
    }

    @Test
    public void versionsCompareByParts() {
        // Parts compare as numbers, so 2 < 10; a version with an extra part, even a zero, is
        // greater.
        assertTrue(Version.parse("1.2").compareTo("1.10") < 0);
        assertTrue(Version.parse("2.5.1").compareTo(Version.parse("2.5")) > 0);
        assertTrue(Version.parse("1.2").compareTo("1.2.0") < 0);
        assertEquals(0, Version.parse("1.2").compareTo(new Version(1, 2)));
        // A trailing dot is ignored, but an explicit ".0" part makes a different, unequal version.
        assertEquals(new Version(1, 2), Version.parse("1.2."));
        assertFalse(new Version(1, 2).equals(Version.parse("1.2.0")));
        assertEquals("3.0.1", Version.parse("3.0.1").toString());
        // Any version sorts after null.
        assertTrue(Version.ZERO.compareTo((Version) null) < 0);
        // An empty part, an empty string and a non-numeric part each throw NumberFormatException.
        for (String bad : new String[] {"1..2", "", "1.a"}) {
            try {
                Version.parse(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void readFromStreamReportsAStreamThatEndsEarly() throws Exception {
        // Exactly the requested count is read and the remaining byte is left in the stream; a
        // stream with fewer bytes throws EOFException.
        assertArrayEquals(new byte[] {1, 2}, IoUtils.readFromStream(new ByteArrayInputStream(new byte[] {1, 2, 3}), 2));
        try {
            IoUtils.readFromStream(new ByteArrayInputStream(new byte[] {1, 2}), 3);
            fail();
        } catch (EOFException expected) {
        }
    }
}
