package de.symetix.mappecc.resource.dynamic.resultstrategies;

import de.symetix.mappecc.resource.ResourceReader;
import de.symetix.mappecc.resource.dynamic.handler.MethodDefinition;

/**
 * Converts a raw resource value into the result type of a dynamic resource method.
 */
public interface ResultStrategy {

    Object convertValue(Object value, MethodDefinition methodDefinition, Class<?> resultType,
            Object resourceKey, ResourceReader reader) throws Exception;
}
