/*
 * Converts a resource string into a Boolean, with an annotated fallback for a missing resource.
 */
package de.symetix.mappecc.resource.dynamic.resultstrategies;

import de.symetix.mappecc.resource.dynamic.BooleanResult;
import de.symetix.mappecc.resource.dynamic.UnsupportedResultAnnotation;
import de.symetix.mappecc.resource.dynamic.handler.MethodDefinition;
import de.symetix.mappecc.util.StringUtils;

public class BooleanResultStrategy extends StringValueBasedResultStrategy {

    @Override
    public Object convertValue(String strValue, MethodDefinition methodDefinition, Class<?> resultType,
            Object resourceKey, de.symetix.mappecc.resource.ResourceReader reader) {
        java.lang.annotation.Annotation resultAnnotation = methodDefinition.getResultAnnotation();
        Boolean b;
        // Only a null string counts as missing; an empty string falls to the next branch instead
        // of using the annotated fallback.
        if ((strValue == null) && (resultAnnotation != null)) {
            if (!(resultAnnotation instanceof BooleanResult)) {
                throw new UnsupportedResultAnnotation(methodDefinition, resultType, BooleanResult.class);
            }
            b = ((BooleanResult) resultAnnotation).valueForNonExistingResource();
        } else if (StringUtils.isNullOrEmpty(strValue)) {
            // A primitive boolean return type yields false only when the definition allows null;
            // in every other case the result is null.
            b = (resultType.isPrimitive() && methodDefinition.mayReturnNull()) ? false : null;
        } else {
            String strValueTrim = trimValue(methodDefinition, strValue, this);
            // Boolean.valueOf returns true only for "true" in any letter case, so text such as
            // "yes" or "1" becomes false.
            b = Boolean.valueOf(strValueTrim);
        }
        return b;
    }
}
