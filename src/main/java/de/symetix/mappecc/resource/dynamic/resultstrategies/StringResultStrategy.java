/*
 * Turns a resource string into a method's String result, or supplies a fallback when the resource
 * has no value.
 */
package de.symetix.mappecc.resource.dynamic.resultstrategies;

import de.symetix.mappecc.resource.ResourceReader;
import de.symetix.mappecc.resource.dynamic.StringResult;
import de.symetix.mappecc.resource.dynamic.UnsupportedResultAnnotation;
import de.symetix.mappecc.resource.dynamic.handler.DynamicResourceHandlerUtil;
import de.symetix.mappecc.resource.dynamic.handler.MethodDefinition;

/**
 * A missing value gives the StringResult fallback; a present one is trimmed as configured, run
 * through FreeMarker and formatted.
 */
public class StringResultStrategy extends StringValueBasedResultStrategy {

    @Override
    public Object convertValue(String strValue, MethodDefinition methodDefinition, Class<?> resultType,
            Object resourceKey, ResourceReader reader) throws Exception {
        java.lang.annotation.Annotation resultAnnotation = methodDefinition.getResultAnnotation();
        String result;
        if (strValue == null) {
            if ((resultAnnotation != null) && !(resultAnnotation instanceof StringResult)) {
                // A missing value with a result annotation of another kind is rejected.
                throw new UnsupportedResultAnnotation(methodDefinition, resultType, StringResult.class);
            }
            // No annotation yields null; a StringResult yields its configured value, which skips
            // trimming, templating and formatting.
            result = (resultAnnotation == null) ? null
                    : ((StringResult) resultAnnotation).resourceValueForNonExistingResource();
        } else {
            // A present value is trimmed first, then processed as a template, then formatted, with
            // each step taking the previous one's output.
            result = trimValue(methodDefinition, strValue, this);
            result = DynamicResourceHandlerUtil.processResultAsTemplate(methodDefinition, result);
            result = DynamicResourceHandlerUtil.formatResult(methodDefinition, result);
        }
        return result;
    }
}
