/*
 * Parameter annotation for a formatter argument; index defaults to -1 and replaceNullByEmptyString
 * to true.
 */
package de.symetix.mappecc.resource.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention ( RetentionPolicy.RUNTIME )
@Target ( ElementType.PARAMETER )
public @interface ResourceFormatterArg {
    public int index() default -1;

    public boolean replaceNullByEmptyString() default true;
}
