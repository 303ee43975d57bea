package com.talbetix.android.storage;

import java.io.File;

/**
 * Base class for well-known locations on the primary file system
 */
public abstract class StorageLocation {
    /**
     * Resolves to a new File under this StorageLocation
     *
     * @param file File to resolve
     *
     * @return File relative to this StorageLocation
     */
    abstract public File resolve(final String file);
}
