package de.symetix.mappecc.resource.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines how a method declared in a {@link ResourceProxy} is mapped to a resource: the bundle
 * ({@link #bundleName()}), the key ({@link #key()}), whether null may be returned ({@link #mayReturnNull()}),
 * the split pattern for collection values ({@link #collectionSplitPattern()}) and whether string values are trimmed
 * ({@link #trimStringValues()}).
 */
@Retention ( RetentionPolicy.RUNTIME )
@Target ( ElementType.METHOD )
public @interface ResourceDefinition {

    // Null results are allowed unless a method opts out.
    public static final boolean DEFAULT_MAYRETURNNULL = true;

    public static final String DEFAULT_BUNDLE = "";

    // Commas separate collection elements by default.
    public static final String DEFAULT_COLLECTION_SPLIT_PATTERN = ",";

    /**
     * Default value of {@link #key()}.
     */
    public static final String DEFAULT_KEY = "";

    // Strings are kept as read, surrounding whitespace included, unless trimStringValues is set.
    public static final boolean DEFAULT_TRIM_STRING_VALUES = false;

    String bundleName () default DEFAULT_BUNDLE;

    String collectionSplitPattern () default DEFAULT_COLLECTION_SPLIT_PATTERN;

    String key () default DEFAULT_KEY;

    boolean mayReturnNull () default DEFAULT_MAYRETURNNULL;

    boolean trimStringValues () default DEFAULT_TRIM_STRING_VALUES;

}
