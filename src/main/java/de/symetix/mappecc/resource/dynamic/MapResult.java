package de.symetix.mappecc.resource.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use on a resource-method whose result is a <b>java.util.Map</b> with key class {@link #keyType()} and value class
 * {@link #valueType()}.
 * <br>
 * {@link #resourceValueForNonExistingResource()} is the resource value used when the resource does not exist.
 */
@Retention ( RetentionPolicy.RUNTIME )
@Target ( ElementType.METHOD )
public @interface MapResult {
    public static final String DEFAULT_RESOURCE_VALUE = "";

    // Keys and values default to String; the empty default resource value is a compile-time
    // constant, as annotation defaults require.
    Class<?> keyType () default String.class;

    String resourceValueForNonExistingResource () default DEFAULT_RESOURCE_VALUE;

    Class<?> valueType () default String.class;
}
