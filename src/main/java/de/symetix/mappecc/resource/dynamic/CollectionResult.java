package de.symetix.mappecc.resource.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use on a resource-method whose result is a <b>java.util.List</b> or <b>java.util.Set</b> with elements of class
 * {@link #innerType()}.
 * <br>
 * {@link #resourceValueForNonExistingResource()} is the resource value used when the resource does not exist.
 */
@Retention ( RetentionPolicy.RUNTIME )
@Target ( ElementType.METHOD )
public @interface CollectionResult {
    public static final String DEFAULT_RESOURCE_VALUE = "";

    // Elements default to String and the resource value to empty; annotation defaults must be
    // compile-time constants, hence the shared constant.
    Class<?> innerType () default String.class;

    String resourceValueForNonExistingResource () default DEFAULT_RESOURCE_VALUE;
}
