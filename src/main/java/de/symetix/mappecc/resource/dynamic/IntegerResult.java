package de.symetix.mappecc.resource.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use on a resource-method whose result is a <b>(primitive) int</b>.
 * <br>
 * {@link #valueForNonExistingResource()} is the value used when the resource does not exist.
 */
@Retention ( RetentionPolicy.RUNTIME )
@Target ( ElementType.METHOD )
public @interface IntegerResult {
    // No default, so every use must give it; it is the int itself, not a resource string.
    int valueForNonExistingResource ();
}
