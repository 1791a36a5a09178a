/*
 * Adapts a raw resource value, not a string, to an InputStream: null stays null, a stream is
 * returned as is, a byte array is wrapped in a ByteArrayInputStream and any other type causes a
 * checked Exception.
 */
package de.symetix.mappecc.resource.dynamic.resultstrategies;

import de.symetix.mappecc.resource.dynamic.handler.MethodDefinition;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class InputStreamResultStragety implements ResultStrategy {

    @Override
    public Object convertValue(Object value, MethodDefinition methodDefinition, Class<?> resultType,
            Object resourceKey, de.symetix.mappecc.resource.ResourceReader reader) throws Exception {
        if (value == null) {
            value = null;
        } else if (value instanceof InputStream) {
            // Nothing to do
        } else if (value instanceof byte[]) {
            value = new ByteArrayInputStream((byte[]) value);
        } else {
            throw new Exception("Cannot convert given type '" + value.getClass().getName() +
                    "' into InputStream!");
        }
        return value;
    }
}
