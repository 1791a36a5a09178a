/*
 * Parameter annotation whose single attribute, throwExceptionIfNotUpdate, defaults to true when
 * omitted.
 */
package de.symetix.mappecc.resource.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention ( RetentionPolicy.RUNTIME )
@Target ( ElementType.PARAMETER )
public @interface ResourceLastUpdateParam {
    public boolean throwExceptionIfNotUpdate() default true;
}
