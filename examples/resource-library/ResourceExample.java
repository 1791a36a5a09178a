/*
 * Builds a chain of resource loaders over a directory tree and reads values through it twice:
 * directly with a ResourceReader, and through a typed proxy of bundle app. A lookup passes from
 * the reader to a ParameterizingResourceLoader, which adds per-call parameters, then to a
 * CachingResourceLoader, and finally to a FileSystemResourceLoader. That loader finds folders with
 * a JEXL-backed ResourceDirectoryFinder and reads values with two value loaders. The client map is
 * shared with the parameter provider, so changing it between calls changes the parameters of later
 * lookups.
 */
import de.symetix.mappecc.resource.CachingResourceLoader;
import de.symetix.mappecc.resource.FilePerValueResourceValueLoader;
import de.symetix.mappecc.resource.FileSystemResourceLoader;
import de.symetix.mappecc.resource.FileSystemResourceValueLoader;
import de.symetix.mappecc.resource.JexlEnginePool;
import de.symetix.mappecc.resource.ParameterizingResourceLoader;
import de.symetix.mappecc.resource.PropertyFileResourceValueLoader;
import de.symetix.mappecc.resource.ResourceDirectoryFinder;
import de.symetix.mappecc.resource.ResourceKey;
import de.symetix.mappecc.resource.ResourceReader;
import de.symetix.mappecc.resource.dynamic.DynamicResourceFactory;
import de.symetix.mappecc.resource.dynamic.ResourceBundle;
import de.symetix.mappecc.resource.dynamic.ResourceDefinition;
import de.symetix.mappecc.resource.dynamic.ResourceFormatterArg;
import de.symetix.mappecc.resource.dynamic.ResourceProxy;
import de.symetix.mappecc.util.PropertyFileLoader;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jboss.cache.Cache;

/** Wires the resource loaders over the tree beside this file and reads a few values. */
public class ResourceExample {

    /** A typed view of bundle "app". */
    @ResourceBundle(name = "app")
    public interface App extends ResourceProxy {
        String title();

        /**
         * greet and maxSims name their keys in the annotation; title and terms carry no
         * definition.
         */
        @ResourceDefinition(key = "greeting")
        String greet(@ResourceFormatterArg String name);

        @ResourceDefinition(key = "max.sims")
        int maxSims();

        String terms();
    }

    public static void main(String[] args) {
        String tree = args.length > 0 ? args[0] : "examples/resource-library/tree";

        // The directory tree: folders chosen by $folder.properties, values from <bundle>.xml and
        // <bundle>$<key>$.properties files.
        JexlEnginePool jexl = new JexlEnginePool();
        jexl.setPoolSize(2);
        jexl.init();
        ResourceDirectoryFinder finder = new ResourceDirectoryFinder();
        finder.setJexlEnginePool(jexl);
        PropertyFileResourceValueLoader xmlValues = new PropertyFileResourceValueLoader();
        xmlValues.setPropertyFileLoader(new PropertyFileLoader());
        xmlValues.setBeanName("xmlValues");
        FilePerValueResourceValueLoader fileValues = new FilePerValueResourceValueLoader();
        fileValues.setBeanName("fileValues");
        FileSystemResourceLoader files = new FileSystemResourceLoader();
        files.setWorkDirectoryPath(tree);
        files.setResourceDirectoryFinder(finder);
        // The explicit type argument makes this a list of the shared loader type rather than
        // whatever common type the two concrete loader classes would infer to.
        files.setValueLoaders(Arrays.<FileSystemResourceValueLoader>asList(xmlValues, fileValues));

        // A cache in front of it, and the parameters of each call.
        CachingResourceLoader cached = new CachingResourceLoader();
        cached.setCache(new Cache<Object, Object>());
        cached.setInnerResourceLoader(files);
        Map<String, Object> client = new HashMap<String, Object>();
        client.put("lang", "de");
        client.put("clientVersion", "3.1");
        ParameterizingResourceLoader loader = new ParameterizingResourceLoader();
        loader.setInnerResourceLoader(cached);
        // The provider copies client on every call rather than holding it, so later edits to
        // client reach each following lookup, and whatever a loader puts into its map stays out of
        // client; now is a new Date per call.
        loader.setParameterProvider(key -> {
            Map<String, Object> parameters = new HashMap<String, Object>(client);
            parameters.put("now", new Date());
            return parameters;
        });

        ResourceReader reader = new ResourceReader();
        reader.setResourceLoader(loader);
        System.out.println("reader: " + reader.getMessage(new ResourceKey("app", "greeting"), "Ann"));
        System.out.println("reader: " + reader.getInteger(new ResourceKey("app", "max.sims")));

        // The proxy reads through the same reader, so its calls pass the same parameterizing and
        // caching chain as the direct reads above.
        App app = DynamicResourceFactory.create(App.class, reader);
        System.out.println("proxy:  " + app.title() + " / " + app.greet("Ann") + " / " + app.maxSims() + " / " + app.terms());

        // From here each lookup runs with lang=en and clientVersion=2.5.
        client.put("lang", "en");
        client.put("clientVersion", "2.5");
        System.out.println("proxy:  " + app.title() + " / " + app.greet("Ann"));
    }
}
