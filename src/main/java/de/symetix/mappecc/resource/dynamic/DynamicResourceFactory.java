package de.symetix.mappecc.resource.dynamic;

import de.symetix.mappecc.resource.ResourceReader;
import de.symetix.mappecc.resource.dynamic.handler.DynamicResourceHandler;

import java.lang.reflect.Proxy;

/**
 * Factory to create {@link ResourceProxy} instances at runtime.
 * 
 */
public class DynamicResourceFactory {
    /**
     * Only the static factory method is meant to be used.
     */
    private DynamicResourceFactory () {}

    /**
     * Creates a concrete proxy from the passed {@link ResourceProxy} interface.
     * 
     * @param clasz <T extends ResourceProxy>
     * @param reader the reader used to look up the resources
     * @return the {@link ResourceProxy} proxy instance for the interface clasz
     */
    public static <T extends ResourceProxy> T create ( Class<T> clasz, ResourceReader reader ) {
        // The unchecked cast holds because the proxy implements exactly clasz;
        // Proxy.newProxyInstance requires clasz to be an interface visible from its class loader.
        @SuppressWarnings ( "unchecked" )
        T proxy = (T) Proxy.newProxyInstance(
                clasz.getClassLoader(),
                new Class[] {clasz},
                new DynamicResourceHandler(clasz, reader)
                );

        return proxy;
    }
}
