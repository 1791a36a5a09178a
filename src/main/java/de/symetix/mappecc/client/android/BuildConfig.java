package de.symetix.mappecc.client.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
