/*
 * Converts one token of a map resource into a key-value pair. The token is converted to the key
 * type, then appended to the map's resource key to form a second key whose string is read from the
 * ResourceReader and converted to the value type. Key and value types and their strategies come
 * from a MapResult annotation, with String used for both when none is given.
 */
package de.symetix.mappecc.resource.dynamic.resultstrategies;

import de.symetix.mappecc.resource.ResourceKey;
import de.symetix.mappecc.resource.ResourceReader;
import de.symetix.mappecc.resource.dynamic.MapResult;
import de.symetix.mappecc.resource.dynamic.handler.MethodDefinition;

public class MapEntryResultStrategy extends StringValueBasedResultStrategy {

    /**
     * Stays null when the constructor gets no MapResult; each type and strategy lookup then falls
     * back to String.
     */
    private MapResult mapResultAnnotation;

    public MapEntryResultStrategy(java.lang.annotation.Annotation collectionResultAnnotation) {
        if ((collectionResultAnnotation != null) && (collectionResultAnnotation instanceof MapResult)) {
            this.mapResultAnnotation = (MapResult) collectionResultAnnotation;
        }
    }

    @Override
    public Object convertValue(String keyValue, MethodDefinition methodDefinition, Class<?> keyType, Object keyResourceKey,
            ResourceReader reader) throws Exception {
        ResultStrategy keyTypeResultStrategy = getKeyTypeResultStrategy(this.mapResultAnnotation);
        Object key = keyTypeResultStrategy.convertValue(keyValue, methodDefinition, keyType, keyResourceKey, reader);
        // The value key is built from the raw token, not from the converted key object.
        Object valueResourceKey = getValueResourceKey(keyResourceKey, keyValue);

        ResultStrategy valueTypeResultStrategy = getValueTypeResultStrategy(this.mapResultAnnotation);
        Class<?> valueType = getValueType(this.mapResultAnnotation, null);
        // The reader is queried once per entry, so a map with n tokens makes n further lookups.
        String strValue = reader.getString(valueResourceKey);

        Object value = valueTypeResultStrategy.convertValue(strValue, methodDefinition, valueType, valueResourceKey, reader);
        return new MapEntry<Object, Object>(key, value);
    }

    private String extendResourceKeyByMapkey(String resourceKeyStr, String keyValue) {
        // Adds a dot only when one is missing: "colors" or "colors." with token "red" both give
        // "colors.red".
        return resourceKeyStr.endsWith(".") ? (resourceKeyStr + keyValue) : (resourceKeyStr + "." + keyValue);
    }

    private Object getValueResourceKey(Object resourceKey, String keyValue) {
        Object o;
        if (resourceKey instanceof String) {
            o = extendResourceKeyByMapkey((String) resourceKey, keyValue);
        } else if (resourceKey instanceof ResourceKey) {
            ResourceKey resourceKeyObject = (ResourceKey) resourceKey;
            String bundleName = resourceKeyObject.getBundleName();
            String keyName = extendResourceKeyByMapkey(resourceKeyObject.getKeyName(), keyValue);
            o = new ResourceKey(bundleName, keyName);
        } else {
            // Keys of any other type are rejected.
            throw new RuntimeException("Unsupported ResourceKey-type '" +
                    resourceKey.getClass().getName() + "'");
        }
        return o;
    }

    private Class<?> getValueType(java.lang.annotation.Annotation collectionResultAnnotation, Class<?> resultType) {
        Class<?> c;
        if ((collectionResultAnnotation != null) && (collectionResultAnnotation instanceof MapResult)) {
            MapResult resultAnnotion = (MapResult) collectionResultAnnotation;
            // The annotated value type decides both the strategy chosen and the class passed to
            // it.
            c = resultAnnotion.valueType();
        } else {
            c = String.class;
        }
        return c;
    }

    private ResultStrategy getValueTypeResultStrategy(java.lang.annotation.Annotation collectionResultAnnotation) {
        ResultStrategy matchingResultStrategy;
        if ((collectionResultAnnotation != null) && (collectionResultAnnotation instanceof MapResult)) {
            MapResult resultAnnotion = (MapResult) collectionResultAnnotation;
            matchingResultStrategy = StrategyResolver.getMatchingResultStrategy(resultAnnotion.valueType(),
                    resultAnnotion.valueType());
        } else {
            matchingResultStrategy = StrategyResolver.getMatchingResultStrategy(String.class, String.class);
        }
        return matchingResultStrategy;
    }

    private ResultStrategy getKeyTypeResultStrategy(java.lang.annotation.Annotation collectionResultAnnotation) {
        ResultStrategy matchingResultStrategy;
        if ((collectionResultAnnotation != null) && (collectionResultAnnotation instanceof MapResult)) {
            MapResult resultAnnotion = (MapResult) collectionResultAnnotation;
            // The key strategy uses the same annotated keyType that MapResultStrategy reports as
            // the inner type, so the key class and its strategy stay consistent.
            matchingResultStrategy = StrategyResolver.getMatchingResultStrategy(resultAnnotion.keyType(), resultAnnotion.keyType());
        } else {
            matchingResultStrategy = StrategyResolver.getMatchingResultStrategy(String.class, String.class);
        }
        return matchingResultStrategy;
    }
}
