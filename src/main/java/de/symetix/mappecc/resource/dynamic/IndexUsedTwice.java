/*
 * Unchecked exception reporting a method whose parameters carry more than one ResourceFormatterArg
 * annotation with the same index.
 */
package de.symetix.mappecc.resource.dynamic;

import java.lang.reflect.Method;

public class IndexUsedTwice extends DynamicResourceException {
    private static final long serialVersionUID = 1L;

    public IndexUsedTwice (Method method) {
        super(
                "Method's '" + method.toGenericString() + "' parameters have more than one  annotation 'ResourceFormatterArg' using the same index");
    }

}
