package de.symetix.mappecc.resource.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use on a resource-method whose result is a <b>(primitive) boolean</b>.
 * <br>
 * {@link #valueForNonExistingResource()} is the value used when the resource does not exist.
 */
@Retention ( RetentionPolicy.RUNTIME )
@Target ( ElementType.METHOD )
public @interface BooleanResult {
    // No default, so each use must state it; unlike the String members elsewhere, this is the
    // boolean itself.
    boolean valueForNonExistingResource();
}
