/*
 * Shared conversion for array, collection and map results: the resource string is split with the
 * definition's pattern, a container sized to the token count is created, and each token is
 * converted by an inner-type strategy and stored through subclass hooks. A null string yields a
 * null result without calling any hook.
 */
package de.symetix.mappecc.resource.dynamic.resultstrategies;

import de.symetix.mappecc.resource.ResourceReader;
import de.symetix.mappecc.resource.dynamic.handler.MethodDefinition;

public abstract class CollectionBasedResultStrategy extends StringValueBasedResultStrategy {

    protected abstract Object getResultObject(Class<?> resultType, int length);

    protected abstract void addItemToResult(Object result, int index, Object item);

    protected abstract ResultStrategy getInnerTypeResultStrategy(java.lang.annotation.Annotation collectionResultAnnotation);

    protected abstract Class<?> getInnerType(java.lang.annotation.Annotation collectionResultAnnotation, Class<?> resultType);

    @Override
    public Object convertValue(String arrayStr, MethodDefinition methodDefinition, Class<?> resultType,
            Object resourceKey, ResourceReader reader) throws Exception {
        Object result = null;
        if (arrayStr != null) {
            // The pattern is a regular expression and trailing empty tokens are dropped, so with
            // "," the input "a,b," gives two tokens while an empty string gives one empty token.
            String[] tokens = arrayStr.split(methodDefinition.collectionSplitPattern());
            if (tokens != null) {
                result = getResultObject(resultType, tokens.length);
                ResultStrategy innerTypeResultStrategy =
                        getInnerTypeResultStrategy(methodDefinition.getCollectionResultAnnotation());
                Class<?> innerType = getInnerType(methodDefinition.getCollectionResultAnnotation(), resultType);
                for (int i = 0; i < tokens.length; ++i) {
                    // Every token is given the same resource key, that of the whole container
                    // rather than a per-item one.
                    Object item = innerTypeResultStrategy.convertValue(tokens[i], methodDefinition, innerType, resourceKey, reader);
                    addItemToResult(result, i, item);
                }
            }
        }
        return result;
    }
}
