/*
 * Parameter annotation with a required name; nullEquivalent and toStringMethod default to
 * NO_VALUE, paramValueForNull to "default", and useNullIfResourceNotFound to false.
 */
package de.symetix.mappecc.resource.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention ( RetentionPolicy.RUNTIME )
@Target ( ElementType.PARAMETER )
public @interface ResourceKeyParam {
    public static final String NO_VALUE = "";

    public String name();

    public String nullEquivalent() default NO_VALUE;

    public String paramValueForNull() default "default";

    public String toStringMethod() default NO_VALUE;

    public boolean useNullIfResourceNotFound() default false;
}
