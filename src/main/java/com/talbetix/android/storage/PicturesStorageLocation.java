/*
 * Resolves a name against the shared public Pictures directory on external storage. The File is
 * only built, not created on disk.
 */
package com.talbetix.android.storage;

import android.os.Environment;

import java.io.File;

public final class PicturesStorageLocation extends StorageLocation {

    @Override
    public File resolve(String file) {
        final File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(directory, file);
    }
}
