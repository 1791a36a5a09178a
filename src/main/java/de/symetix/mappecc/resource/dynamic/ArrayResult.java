package de.symetix.mappecc.resource.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use on a resource-method whose result is an <b>array</b>.
 * <br>
 * {@link #resourceValueForNonExistingResource()} is the resource value used when the resource does not exist.
 */
@Retention ( RetentionPolicy.RUNTIME )
@Target ( ElementType.METHOD )
public @interface ArrayResult {
    // Required: no default is declared, so every annotated method must give this raw resource
    // value.
    String resourceValueForNonExistingResource();
}
