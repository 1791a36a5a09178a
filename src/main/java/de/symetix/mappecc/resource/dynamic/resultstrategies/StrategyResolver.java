/*
 * Maps a Java return type to a new ResultStrategy instance on each call, recursing for array
 * components.
 */
package de.symetix.mappecc.resource.dynamic.resultstrategies;

import de.symetix.mappecc.resource.dynamic.UnsupportedResultType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Chooses the result strategy for a method's return type.
 */
public final class StrategyResolver {

    private StrategyResolver() {
    }

    /**
     * Only type chooses the strategy; resultType appears only in the exception message.
     */
    public static ResultStrategy getMatchingResultStrategy(Class<?> resultType, Class<?> type) {
        ResultStrategy strategy;
        if (type == String.class) {
            strategy = new StringResultStrategy();
        } else if ((type == Integer.class) || (type == int.class)) {
            strategy = new IntegerResultStrategy();
        } else if ((type == Boolean.class) || (type == boolean.class)) {
            strategy = new BooleanResultStrategy();
        } else if (type.isEnum()) {
            strategy = new EnumResultStrategy();
        } else if (InputStream.class.isAssignableFrom(type)) {
            strategy = new InputStreamResultStragety();
        } else if (type.isArray()) {
            Class<?> componentType = type.getComponentType();
            // Both arguments are the component type, so String[] gets an array strategy over a
            // string one, int[][] nests two array strategies, and an unsupported component names
            // itself in the exception.
            strategy = new ArrayResultStrategy(getMatchingResultStrategy(componentType, componentType));
        } else if (Collection.class.isAssignableFrom(type)) {
            // Any Set type gets a HashSet, every other Collection type an ArrayList.
            strategy = new CollectionResultStrategy(Set.class.isAssignableFrom(type) ? HashSet.class : ArrayList.class);
        } else if (Map.class.isAssignableFrom(type)) {
            strategy = new MapResultStrategy(HashMap.class);
        } else {
            // Types such as long, Double or Object reach this branch.
            throw new UnsupportedResultType("Unsupported result type '" + resultType.getName() + "'");
        }
        return strategy;
    }
}
