package com.meldelio;

import java.io.File;

/**
 * Free space checks before the SDK writes its files.
 */
final class StorageUtils {
    private StorageUtils() {
    }

    /** Bytes this app may still write on the volume that holds dir. */
    static long getAvailableBytes(File dir) {
        return dir.getUsableSpace();
    }
}
