/*
 * Builds a Collection from a delimited resource string, with the element type and a fallback for a
 * missing resource taken from a CollectionResult annotation, and String used when none is given.
 * convertValue chooses the string to split and hands off to the shared loop, which asks this class
 * for the container, the element strategy and the element type. The fallback lookup and its
 * default are protected hooks, so a subclass can change both the annotation type and the default.
 */
package de.symetix.mappecc.resource.dynamic.resultstrategies;

import de.symetix.mappecc.resource.dynamic.CollectionResult;
import de.symetix.mappecc.resource.dynamic.UnsupportedResultAnnotation;
import de.symetix.mappecc.resource.dynamic.handler.MethodDefinition;

import java.util.Collection;

public class CollectionResultStrategy extends CollectionBasedResultStrategy {

    /**
     * Concrete class instantiated when the declared return type is an interface, since an
     * interface cannot be constructed.
     */
    private Class<?> resultCollectionType;

    public CollectionResultStrategy(Class<?> resultCollectionType) {
        this.resultCollectionType = resultCollectionType;
    }

    @Override
    protected Class<?> getInnerType(java.lang.annotation.Annotation collectionResultAnnotation, Class<?> resultType) {
        Class<?> c;
        if ((collectionResultAnnotation != null) && (collectionResultAnnotation instanceof CollectionResult)) {
            CollectionResult resultAnnotion = (CollectionResult) collectionResultAnnotation;
            c = resultAnnotion.innerType();
        } else {
            c = String.class;
        }
        return c;
    }

    @Override
    protected Object getResultObject(Class<?> resultType, int length) {
        try {
            Class<?> collectionClass;
            // The length argument is ignored; the chosen class needs an accessible no-argument
            // constructor, otherwise the failure is rethrown as a RuntimeException.
            if (resultType.isInterface()) {
                collectionClass = resultCollectionType;
            } else {
                collectionClass = resultType;
            }
            return collectionClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Could not create object of type '" + resultType.getName()
                    + "' - may be there is no zero-argument-constructor", e);
        }
    }

    /**
     * The index is ignored and items are appended in token order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void addItemToResult(Object result, int index, Object item) {
        ((Collection) result).add(item);
    }

    @Override
    protected ResultStrategy getInnerTypeResultStrategy(java.lang.annotation.Annotation collectionResultAnnotation) {
        ResultStrategy matchingResultStrategy;
        if ((collectionResultAnnotation != null) && (collectionResultAnnotation instanceof CollectionResult)) {
            CollectionResult resultAnnotion = (CollectionResult) collectionResultAnnotation;
            // The resolver is given the annotated inner type for both arguments, or String when no
            // CollectionResult is present.
            matchingResultStrategy = StrategyResolver.getMatchingResultStrategy(resultAnnotion.innerType(),
                    resultAnnotion.innerType());
        } else {
            matchingResultStrategy = StrategyResolver.getMatchingResultStrategy(String.class, String.class);
        }
        return matchingResultStrategy;
    }

    protected String getResourceValueForNonExistingResource(MethodDefinition methodDefinition,
            Class<?> resultType, java.lang.annotation.Annotation resultAnnotation) {
        // Any other annotation type is rejected, and convertValue calls this whenever an
        // annotation is present, so a wrong annotation fails even when the resource exists.
        if (!(resultAnnotation instanceof CollectionResult)) {
            throw new UnsupportedResultAnnotation(methodDefinition, resultType, CollectionResult.class);
        }
        CollectionResult collectionResultAnnotation = (CollectionResult) resultAnnotation;
        return collectionResultAnnotation.resourceValueForNonExistingResource();
    }

    protected String getResourceValueForNonExistingResourceDefaultValue() {
        return "";
    }

    @Override
    public Object convertValue(String resourceStr, MethodDefinition methodDefinition, Class<?> resultType,
            Object resourceKey, de.symetix.mappecc.resource.ResourceReader reader) throws Exception {
        java.lang.annotation.Annotation resultAnnotation = methodDefinition.getCollectionResultAnnotation();
        String arrayStr;
        if (resultAnnotation != null) {
            String valueNonExistingResource = getResourceValueForNonExistingResource(methodDefinition, resultType, resultAnnotation);
            String defValueNonExistingResource = getResourceValueForNonExistingResourceDefaultValue();
            // The fallback replaces a missing resource only when it differs from the empty
            // default; with fallback "x,y" a missing resource yields the elements x and y, while
            // an empty fallback keeps the string null and the result is null.
            if ((resourceStr == null)
                    && ((valueNonExistingResource != defValueNonExistingResource) && !valueNonExistingResource.equals(
                            defValueNonExistingResource))) {
                arrayStr = valueNonExistingResource;
            } else {
                arrayStr = resourceStr;
            }
        } else {
            arrayStr = resourceStr;
        }
        return super.convertValue(arrayStr, methodDefinition, resultType, resourceKey, reader);
    }
}
