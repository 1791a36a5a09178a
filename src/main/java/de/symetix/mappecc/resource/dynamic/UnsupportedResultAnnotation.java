/*
 * Unchecked exception raised when a method's result annotation does not fit its result type; the
 * message names the found annotation, the result type, the method and the expected annotation.
 */
package de.symetix.mappecc.resource.dynamic;

import de.symetix.mappecc.resource.dynamic.handler.MethodDefinition;

public class UnsupportedResultAnnotation extends DynamicResourceException {
    private static final long serialVersionUID = 1L;

    /**
     * A null expectedAnnotation shows as "null" through string concatenation; methodDefinition and
     * resultType must be non-null.
     */
    public UnsupportedResultAnnotation (MethodDefinition methodDefinition, Class<?> resultType, Class<?> expectedAnnotation) {
        super(
                "Result-annotation '" + methodDefinition.getResultAnnotation() + "' does not match the result-type '" +
                        resultType.toString() + "' of the method '" + methodDefinition.getMethod().toGenericString() +
                        "'. '" + expectedAnnotation + "' expected!");
    }

}
