/*
 * Reuses the collection flow to build a Map: each token of the resource string becomes a map key,
 * and a fresh MapEntryResultStrategy reads and converts the matching value from its own resource
 * key. The container and the null-resource handling come from CollectionResultStrategy, with the
 * fallback text taken from a MapResult annotation instead.
 */
package de.symetix.mappecc.resource.dynamic.resultstrategies;

import de.symetix.mappecc.resource.dynamic.MapResult;
import de.symetix.mappecc.resource.dynamic.UnsupportedResultAnnotation;
import de.symetix.mappecc.resource.dynamic.handler.MethodDefinition;

import java.util.Map;

public class MapResultStrategy extends CollectionResultStrategy {

    public MapResultStrategy(Class<?> resultCollectionType) {
        super(resultCollectionType);
    }

    @Override
    protected String getResourceValueForNonExistingResourceDefaultValue() {
        // Same empty default as the parent, so an empty MapResult fallback leaves a missing
        // resource as a null map.
        return "";
    }

    @Override
    protected String getResourceValueForNonExistingResource(MethodDefinition methodDefinition,
            Class<?> resultType, java.lang.annotation.Annotation resultAnnotation) {
        if (!(resultAnnotation instanceof MapResult)) {
            throw new UnsupportedResultAnnotation(methodDefinition, resultType, MapResult.class);
        }
        MapResult collectionResultAnnotation = (MapResult) resultAnnotation;
        return collectionResultAnnotation.resourceValueForNonExistingResource();
    }

    @Override
    protected Class<?> getInnerType(java.lang.annotation.Annotation collectionResultAnnotation, Class<?> resultType) {
        Class<?> c;
        if ((collectionResultAnnotation != null) && (collectionResultAnnotation instanceof MapResult)) {
            MapResult resultAnnotion = (MapResult) collectionResultAnnotation;
            c = resultAnnotion.keyType();
        } else {
            c = String.class;
        }
        return c;
    }

    @Override
    protected ResultStrategy getInnerTypeResultStrategy(java.lang.annotation.Annotation collectionResultAnnotation) {
        // A new entry strategy is made for every conversion so it carries the current annotation.
        return new MapEntryResultStrategy(collectionResultAnnotation);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void addItemToResult(Object result, int index, Object item) {
        Map mapResult = ((Map) result);
        Map.Entry entry = (Map.Entry) item;
        // A repeated key token overwrites the earlier entry, so "a,a" yields a map with one entry.
        mapResult.put(entry.getKey(), entry.getValue());
    }
}
