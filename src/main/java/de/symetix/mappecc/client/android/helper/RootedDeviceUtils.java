/*
 * Detects obvious rooting by looking for an su binary in three system directories and then running
 * "which su" three ways. The checks short-circuit, so the first hit returns true and skips the
 * remaining file checks and process launches.
 */
package de.symetix.mappecc.client.android.helper;

import android.util.Log;

import java.io.File;

/**
 * Warning: this is only trying to detect obvious rooting.
 */
public class RootedDeviceUtils {

    private static final String LOGTAG = RootedDeviceUtils.class
            .getSimpleName();

    private RootedDeviceUtils() {
        // NOP
    }

    public static boolean isDeviceRooted() {
        return new File("/system/xbin/su").exists()
                || new File("/system/bin/su").exists()
                || new File("/system/sbin/su").exists()
                || getCommandExitCode("/system/xbin/which su") == 0
                || getCommandExitCode("/system/bin/which su") == 0
                || getCommandExitCode("which su") == 0;
    }

    /**
     * Returns the process exit status, where 0 means which found su. It returns -1 when the
     * command cannot be started or waiting for it fails.
     */
    public static int getCommandExitCode(String command) {
        int exitValue;
        try {
            Process process = Runtime.getRuntime().exec(command);
            // waitFor blocks the calling thread until the command exits.
            exitValue = process.waitFor();
            process.destroy();
        } catch(Exception ex) {
            Log.e(LOGTAG, "Error while getting command exit code", ex);
            exitValue = -1;
        }

        return exitValue;
    }

}
