package de.symetix.mappecc.client.android.basego;

/**
 * This class has compile options for the client application.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
