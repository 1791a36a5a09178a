/*
 * Turns a delimited resource string into a Java array whose element type is taken from the
 * method's return type. A missing resource is replaced by the ArrayResult fallback text, after
 * which the shared splitting loop in CollectionBasedResultStrategy creates the array and converts
 * every token with the element strategy supplied at construction.
 */
package de.symetix.mappecc.resource.dynamic.resultstrategies;

import de.symetix.mappecc.resource.ResourceReader;
import de.symetix.mappecc.resource.dynamic.ArrayResult;
import de.symetix.mappecc.resource.dynamic.UnsupportedResultAnnotation;
import de.symetix.mappecc.resource.dynamic.handler.MethodDefinition;

import java.lang.reflect.Array;

public class ArrayResultStrategy extends CollectionBasedResultStrategy {

    private ResultStrategy innerTypeResultStrategy;

    public ArrayResultStrategy(ResultStrategy innerTypeResultStrategy) {
        this.innerTypeResultStrategy = innerTypeResultStrategy;
    }

    @Override
    protected Object getResultObject(Class<?> resultType, int length) {
        // The array is sized to the token count up front, so each index later set by
        // addItemToResult is in range; for String[] and input "a,b" this gives a String array of
        // length 2.
        return Array.newInstance(resultType.getComponentType(), length);
    }

    @Override
    protected void addItemToResult(Object result, int index, Object item) {
        Array.set(result, index, item);
    }

    @Override
    protected ResultStrategy getInnerTypeResultStrategy(java.lang.annotation.Annotation collectionResultAnnotation) {
        // The annotation is ignored; the element strategy is fixed when this object is built.
        return this.innerTypeResultStrategy;
    }

    @Override
    protected Class<?> getInnerType(java.lang.annotation.Annotation collectionResultAnnotation, Class<?> resultType) {
        return resultType.getComponentType();
    }

    @Override
    public Object convertValue(String resourceStr, MethodDefinition methodDefinition, Class<?> resultType,
            Object resourceKey, ResourceReader reader) throws Exception {
        java.lang.annotation.Annotation resultAnnotation = methodDefinition.getCollectionResultAnnotation();
        String arrayStr;
        // The annotation type is checked only when the resource is missing; with no annotation a
        // null string passes through unchanged and the result is null.
        if ((resourceStr == null) && (resultAnnotation != null)) {
            if (!(resultAnnotation instanceof ArrayResult)) {
                throw new UnsupportedResultAnnotation(methodDefinition, resultType, ArrayResult.class);
            }
            arrayStr = ((ArrayResult) resultAnnotation).resourceValueForNonExistingResource();
        } else {
            arrayStr = resourceStr;
        }
        return super.convertValue(arrayStr, methodDefinition, resultType, resourceKey, reader);
    }
}
