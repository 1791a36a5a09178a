/*
 * Checks every kind of method that DynamicResourceFactory can back on an annotated interface. The
 * test writes an XML bundle "app.xml" with "ui."-prefixed keys and a per-value file for the logo
 * into a temporary folder. It reads them through a ResourceReader over a
 * ParameterizingResourceLoader that wraps the file-system loader from Trees. It then calls the
 * proxy's methods and asserts the converted results: formatting, templates, numbers, booleans,
 * enums, streams, arrays, collections, maps, defaults for missing keys, and change checks against
 * the bundle's modification time.
 */
package de.symetix.mappecc.resource.dynamic;

import static de.symetix.mappecc.resource.Trees.*;
import static org.junit.Assert.*;

import de.symetix.mappecc.resource.ParameterizingResourceLoader;
import de.symetix.mappecc.resource.ResourceReader;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DynamicResourceFactoryTest {

    public enum Level { LOW, HIGH }

    /**
     * keyPrefix "ui." is put in front of every key; the bundle entries below carry that prefix,
     * while a MissingResourceException reports the key without it.
     */
    @ResourceBundle(name = "app", keyPrefix = "ui.")
    public interface Ui extends ResourceProxy {
        /**
         * There is no ResourceDefinition here; the test expects this method to read the bundle
         * entry ui.get.user.name.
         */
        String getUserName();

        /**
         * The test expects hello("basego") to read ui.hello.basego, and both an unknown brand and
         * null to give the value of ui.hello.default.
         */
        @ResourceDefinition(key = "hello.{brand}")
        String hello(@ResourceKeyParam(name = "brand", useNullIfResourceNotFound = true) String brand);

        /**
         * index = 2 puts name second in the format arguments, so "You have %d messages, %s" with
         * ("Bob", 3) gives "You have 3 messages, Bob".
         */
        @ResourceDefinition(key = "welcome")
        String welcome(@ResourceFormatterArg(index = 2) String name, @ResourceFormatterArg Integer count);

        /**
         * The locale argument sets number formatting: "%.2f EUR" with 1.5 in Locale.GERMANY gives
         * "1,50 EUR", with a decimal comma.
         */
        @ResourceDefinition(key = "price")
        String price(@ResourceFormatterLocale Locale locale, @ResourceFormatterArg Double amount);

        /**
         * The template's ${user} placeholder takes the argument, so "Dear ${user}" with "Bob"
         * gives "Dear Bob".
         */
        @ResourceDefinition(key = "letter")
        String letter(@ResourceTemplateArg(name = "user") String user);

        @ResourceDefinition(key = "max")
        int max();

        @ResourceDefinition(key = "max")
        Integer maxBoxed();

        @ResourceDefinition(key = "on")
        boolean on();

        @ResourceDefinition(key = "on")
        Boolean onBoxed();

        /**
         * The stored value " HIGH " has to be trimmed before it matches the enum constant HIGH.
         */
        @ResourceDefinition(key = "level", trimStringValues = true)
        Level level();

        /**
         * The value comes from a separate file: the properties file written below names logo.bin
         * as a binary value.
         */
        @ResourceDefinition(key = "logo")
        InputStream logo();

        @ResourceDefinition(key = "sizes")
        int[] sizes();

        @ResourceDefinition(key = "colors")
        String[] colorArray();

        @ResourceDefinition(key = "sizes")
        @CollectionResult(innerType = Integer.class)
        List<Integer> sizeList();

        @ResourceDefinition(key = "colors")
        Set<String> colorSet();

        /**
         * Each entry of the "red,green" list becomes a map key, and its value is read from
         * ui.colors.<entry>.
         */
        @ResourceDefinition(key = "colors")
        Map<String, String> colorNames();

        /**
         * Methods from here to missingMap read the key "nothing", which is missing, so each result
         * comes from its annotation's fallback value.
         */
        @ResourceDefinition(key = "nothing")
        @StringResult(resourceValueForNonExistingResource = "none")
        String missingString();

        @ResourceDefinition(key = "nothing")
        @IntegerResult(valueForNonExistingResource = 7)
        int missingInt();

        @ResourceDefinition(key = "nothing")
        @BooleanResult(valueForNonExistingResource = true)
        boolean missingBoolean();

        @ResourceDefinition(key = "nothing")
        @EnumResult(resourceValueForNonExistingResource = "LOW")
        Level missingLevel();

        @ResourceDefinition(key = "nothing")
        @ArrayResult(resourceValueForNonExistingResource = "1,2")
        int[] missingArray();

        @ResourceDefinition(key = "nothing")
        @CollectionResult(resourceValueForNonExistingResource = "a,b")
        List<String> missingList();

        /**
         * The fallback "red" is turned into a map like colorNames is, and ui.nothing.red supplies
         * "Rot".
         */
        @ResourceDefinition(key = "nothing")
        @MapResult(resourceValueForNonExistingResource = "red")
        Map<String, String> missingMap();

        @ResourceDefinition(key = "nothing")
        String missingPlain();

        /**
         * mayReturnNull = false turns a missing value into a MissingResourceException, whereas
         * missingPlain returns null.
         */
        @ResourceDefinition(key = "nothing", mayReturnNull = false)
        String required();

        /**
         * The Date argument is both compared and updated: the test expects the value together with
         * the bundle's modification time on the first call, and ValueNotChangedException once
         * since is up to date.
         */
        @ResourceDefinition(key = "max")
        String maxIfChanged(@ResourceLastUpdateParam Date since);

        @ResourceDefinition(key = "nothing")
        @StringResult(resourceValueForNonExistingResource = "none")
        String missingIfChanged(@ResourceLastUpdateParam Date since);

        /**
         * paramValueForNull replaces a null with an empty string; the test expects red(null, null)
         * to give "Rot", the value of ui.colors.red.
         */
        @ResourceDefinition(key = "colors.{shade}.{tone}.red")
        String red(@ResourceKeyParam(name = "shade", paramValueForNull = "") String shade,
                @ResourceKeyParam(name = "tone", paramValueForNull = "") String tone);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void typedProxyOfAnAnnotatedInterface() throws Exception {
        File work = tmp.newFolder("work");
        // 5000000 ms is a whole number of seconds, so file systems that store modification times
        // in seconds keep it exactly, which the check of since.getTime() below depends on.
        bundle(work, "app.xml", "ui.get.user.name", "Ann", "ui.hello.basego", "Hi basego", "ui.hello.default", "Hi",
                "ui.welcome", "You have %d messages, %s", "ui.price", "%.2f EUR", "ui.letter", "Dear ${user}",
                "ui.max", "42", "ui.on", "true", "ui.level", " HIGH ", "ui.sizes", "3,1,2", "ui.colors", "red,green",
                "ui.colors.red", "Rot", "ui.colors.green", "Gruen", "ui.nothing.red", "Rot").setLastModified(5000000L);
        // This properties file gives logo() its value: it points at logo.bin, written next, and
        // marks it as binary.
        write(work, "app$ui.logo$.properties", "file=logo.bin\ntype=binary\n");
        write(work, "logo.bin", new byte[] {9, 8});
        ParameterizingResourceLoader loader = new ParameterizingResourceLoader();
        loader.setInnerResourceLoader(loader(work));
        // The provider returns the same single parameter, "now", whatever key it is asked for.
        loader.setParameterProvider(key -> params("now", new Date()));
        ResourceReader reader = new ResourceReader();
        reader.setResourceLoader(loader);
        Ui ui = DynamicResourceFactory.create(Ui.class, reader);

        assertEquals("Ann", ui.getUserName());
        assertEquals("Hi basego", ui.hello("basego"));
        assertEquals("Hi", ui.hello("other"));
        assertEquals("Hi", ui.hello(null));
        assertEquals("You have 3 messages, Bob", ui.welcome("Bob", 3));
        assertEquals("1,50 EUR", ui.price(Locale.GERMANY, 1.5));
        assertEquals("Dear Bob", ui.letter("Bob"));
        assertEquals(42, ui.max());
        assertEquals(Integer.valueOf(42), ui.maxBoxed());
        assertTrue(ui.on());
        assertEquals(Boolean.TRUE, ui.onBoxed());
        assertEquals(Level.HIGH, ui.level());
        InputStream logo = ui.logo();
        assertArrayEquals(new byte[] {9, 8}, IOUtils.toByteArray(logo));
        // Closing the stream releases the file that the proxy opened.
        logo.close();
        assertArrayEquals(new int[] {3, 1, 2}, ui.sizes());
        assertArrayEquals(new String[] {"red", "green"}, ui.colorArray());
        assertEquals(Arrays.asList(3, 1, 2), ui.sizeList());
        assertEquals(new HashSet<String>(Arrays.asList("red", "green")), ui.colorSet());
        Map<String, String> names = new HashMap<String, String>();
        names.put("red", "Rot");
        names.put("green", "Gruen");
        assertEquals(names, ui.colorNames());

        assertEquals("none", ui.missingString());
        assertEquals(7, ui.missingInt());
        assertTrue(ui.missingBoolean());
        assertEquals(Level.LOW, ui.missingLevel());
        assertArrayEquals(new int[] {1, 2}, ui.missingArray());
        assertEquals(Arrays.asList("a", "b"), ui.missingList());
        assertEquals(java.util.Collections.singletonMap("red", "Rot"), ui.missingMap());
        // Even with a since argument, a missing key still yields the annotation's fallback.
        assertEquals("none", ui.missingIfChanged(new Date(0)));
        assertEquals("Rot", ui.red(null, null));
        assertNull(ui.missingPlain());
        try {
            ui.required();
            fail();
        } catch (MissingResourceException e) {
            assertEquals("nothing", e.getKey());
        }

        // since starts at epoch 0, older than the bundle, so the first call returns the value and
        // moves since forward to the bundle's time.
        Date since = new Date(0);
        assertEquals("42", ui.maxIfChanged(since));
        assertEquals(5000000L, since.getTime());
        // With since now equal to the modification time, the same call reports that nothing
        // changed.
        try {
            ui.maxIfChanged(since);
            fail();
        } catch (ValueNotChangedException expected) {
        }
    }
}
