package de.symetix.mappecc.resource.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Type-level annotation for interfaces extending {@link ResourceProxy}, naming the resource bundle
 * ({@link #name()}) and the key prefix ({@link #keyPrefix()}) used for their resources.
 */
@Retention ( RetentionPolicy.RUNTIME )
@Target ( ElementType.TYPE )
public @interface ResourceBundle {
    // Name and prefix default to the empty string, since annotation members cannot default to
    // null.
    public static final String DEFAULT_KEYPREFIX = "";

    public static final String DEFAULT_NAME = "";

    String keyPrefix() default DEFAULT_KEYPREFIX;

    String name() default DEFAULT_NAME;

    // On unless turned off explicitly.
    boolean useKeyPrefixForAlternativeBundles() default true;
}
