package de.symetix.mappecc.resource.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use on a resource-method whose result is a <b>String</b>.
 * <br>
 * {@link #resourceValueForNonExistingResource()} is the resource value used when the resource does not exist.
 */
@Retention ( RetentionPolicy.RUNTIME )
@Target ( ElementType.METHOD )
public @interface StringResult {
    // Required: no default is declared, unlike the optional String members of EnumResult and
    // CollectionResult.
    String resourceValueForNonExistingResource ();
}
