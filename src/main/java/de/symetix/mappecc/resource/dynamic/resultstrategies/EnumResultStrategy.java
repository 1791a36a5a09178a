/*
 * Turns a resource string into an enum or other value by calling a static factory method, valueOf
 * by default, on the return type through reflection. An optional EnumResult annotation supplies a
 * fallback name for a missing resource and another factory method name; every reflection failure
 * is rethrown as a RuntimeException naming the method being processed.
 */
package de.symetix.mappecc.resource.dynamic.resultstrategies;

import de.symetix.mappecc.resource.dynamic.EnumResult;
import de.symetix.mappecc.resource.dynamic.UnsupportedResultAnnotation;
import de.symetix.mappecc.resource.dynamic.handler.MethodDefinition;

import java.lang.reflect.Method;

public class EnumResultStrategy extends StringResultStrategy {

    private boolean shouldUseAnnotatedResourceValue(String name, EnumResult enumResultAnnotation) {
        // True only for a missing resource whose annotated fallback is not the empty string.
        return (name == null)
                && (enumResultAnnotation.resourceValueForNonExistingResource() != "")
                && !enumResultAnnotation.resourceValueForNonExistingResource().equals("");
    }

    @SuppressWarnings("unchecked")
    private boolean shouldUseAnnotatedValueOfMethodName(EnumResult enumResultAnnotation) {
        // True when the annotated name differs from valueOf; when it is equal, the same method
        // name results either way.
        return (enumResultAnnotation.valueOfMethod() != "valueOf")
                || !enumResultAnnotation.valueOfMethod().equals("valueOf");
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public Object convertValue(String strValue, MethodDefinition methodDefinition, Class<?> resultType,
            Object resourceKey, de.symetix.mappecc.resource.ResourceReader reader) {
        Object o = null;
        String name = strValue;
        String valueOfMethod = "valueOf";
        java.lang.annotation.Annotation resultAnnotation = methodDefinition.getResultAnnotation();
        if (resultAnnotation != null) {
            if (!(resultAnnotation instanceof EnumResult)) {
                throw new UnsupportedResultAnnotation(methodDefinition, resultType, EnumResult.class);
            }
            EnumResult enumResultAnnotation = (EnumResult) resultAnnotation;
            if (shouldUseAnnotatedResourceValue(name, enumResultAnnotation)) {
                name = enumResultAnnotation.resourceValueForNonExistingResource();
            }
            if (shouldUseAnnotatedValueOfMethodName(enumResultAnnotation)) {
                valueOfMethod = enumResultAnnotation.valueOfMethod();
            }
        }
        // A null or empty name skips the lookup and yields null.
        if ((name != null) && (name.length() != 0)) {
            name = trimValue(methodDefinition, name, this);
            try {
                // getMethod finds only a public method taking a single String, and invoke with a
                // null target works only for a static one.
                Method method = resultType.getMethod(valueOfMethod, String.class);
                // The factory must return exactly the declared type; this error is thrown inside
                // the try and so reaches the caller wrapped in the generic call failure below.
                if ((method.getReturnType() != null) && method.getReturnType().equals(resultType)) {
                    o = method.invoke(null, new Object[] {name});
                } else {
                    throw new RuntimeException("Method '" + valueOfMethod + "' in class '"
                            + resultType.getCanonicalName()
                            + "' does not return an object of the type '"
                            + resultType.getCanonicalName()
                            + "' (received type is '" + method.getReturnType().getCanonicalName() + "')' during processing '"
                            + methodDefinition.getMethod().toGenericString() + "'");
                }
            } catch (Exception e) {
                throw new RuntimeException("Could not call method '" + valueOfMethod +
                        "' in class '" + resultType.getCanonicalName() + "' during processing '" +
                        methodDefinition.getMethod().toGenericString() + "'", e);
            }
        }
        return o;
    }
}
