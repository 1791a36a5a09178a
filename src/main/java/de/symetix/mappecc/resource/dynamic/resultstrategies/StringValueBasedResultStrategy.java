/*
 * Normalizes a raw resource value to a String or null and passes it to the subclass's String
 * overload.
 */
package de.symetix.mappecc.resource.dynamic.resultstrategies;

import de.symetix.mappecc.resource.ResourceReader;
import de.symetix.mappecc.resource.dynamic.handler.MethodDefinition;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.io.Reader;

/**
 * Reads the raw value (null, String, Reader or InputStream) as a String and converts that.
 */
public abstract class StringValueBasedResultStrategy implements ResultStrategy {

    public abstract Object convertValue(String strValue, MethodDefinition methodDefinition, Class<?> resultType,
            Object resourceKey, ResourceReader reader) throws Exception;

    @Override
    public Object convertValue(Object value, MethodDefinition methodDefinition, Class<?> resultType,
            Object resourceKey, ResourceReader reader) throws Exception {
        String strValue;
        if (value == null) {
            strValue = null;
        } else if (value instanceof Reader) {
            strValue = IOUtils.toString((Reader) value);
        } else if (value instanceof InputStream) {
            // Stream bytes are decoded as UTF-8, while a Reader already yields characters.
            strValue = IOUtils.toString((InputStream) value, "UTF-8");
        } else {
            // Any other object goes through toString, so an Integer 5 becomes "5".
            strValue = value.toString();
        }
        // strValue's static type String selects the abstract overload, not this method, so the
        // call does not recurse.
        return convertValue(strValue, methodDefinition, resultType, resourceKey, reader);
    }

    protected String trimValue(MethodDefinition methodDefinition, String value, ResultStrategy strategy) {
        // The value must be non-null, since trim throws on null; StringResultStrategy calls this
        // only for a present value.
        return methodDefinition.trimStringValues() ? value.trim() : value;
    }
}
