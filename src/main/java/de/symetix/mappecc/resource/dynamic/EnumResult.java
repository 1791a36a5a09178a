package de.symetix.mappecc.resource.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use on a resource-method whose result is an enum <b>EnumClass</b>.
 * <br>
 * The value is obtained through the static method named by {@link #valueOfMethod()}, by default
 * 
 * <i>public static EnumClass valueOf(String)</i>
 */
@Retention ( RetentionPolicy.RUNTIME )
@Target ( ElementType.METHOD )
public @interface EnumResult {
    String DEFAULT_RESOURCE_VALUE = "";

    String DEFAULT_VALUEOF_METHOD = "valueOf";

    String resourceValueForNonExistingResource () default DEFAULT_RESOURCE_VALUE;

    // Names a static method of the enum class taking a String; the default valueOf throws for
    // names the enum does not declare.
    String valueOfMethod () default DEFAULT_VALUEOF_METHOD;
}
