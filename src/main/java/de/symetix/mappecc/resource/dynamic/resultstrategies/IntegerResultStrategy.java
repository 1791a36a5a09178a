/*
 * Converts a resource string into an Integer, with an annotated fallback for a missing resource.
 */
package de.symetix.mappecc.resource.dynamic.resultstrategies;

import de.symetix.mappecc.resource.dynamic.IntegerResult;
import de.symetix.mappecc.resource.dynamic.UnsupportedResultAnnotation;
import de.symetix.mappecc.resource.dynamic.handler.MethodDefinition;
import de.symetix.mappecc.util.StringUtils;

public class IntegerResultStrategy extends StringValueBasedResultStrategy {

    @Override
    public Object convertValue(String strValue, MethodDefinition methodDefinition, Class<?> resultType,
            Object resourceKey, de.symetix.mappecc.resource.ResourceReader reader) {
        java.lang.annotation.Annotation resultAnnotation = methodDefinition.getResultAnnotation();
        Integer integer;
        // The annotation type is checked only for a null string; an empty string skips the
        // fallback.
        if ((strValue == null) && (resultAnnotation != null)) {
            if (!(resultAnnotation instanceof IntegerResult)) {
                throw new UnsupportedResultAnnotation(methodDefinition, resultType, IntegerResult.class);
            }
            integer = ((IntegerResult) resultAnnotation).valueForNonExistingResource();
        } else if (StringUtils.isNullOrEmpty(strValue)) {
            // A primitive int return type yields 0 only when the definition allows null; otherwise
            // the result is null.
            integer = (resultType.isPrimitive() && methodDefinition.mayReturnNull()) ? 0 : null;
        } else {
            String strValueTrim = trimValue(methodDefinition, strValue, this);
            // Integer.valueOf parses signed decimal text, so "42" gives 42 while "4.2" or an
            // out-of-range number throws NumberFormatException.
            integer = Integer.valueOf(strValueTrim);
        }
        return integer;
    }
}
