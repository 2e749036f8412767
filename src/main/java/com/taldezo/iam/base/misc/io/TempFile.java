/*
 * Creates a file in the default temporary directory and deletes it on close.
 */
package com.taldezo.iam.base.misc.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class TempFile implements Closeable {

    private final File tempFile;

    public TempFile(String prefix, String suffix) throws IOException {
        this.tempFile = File.createTempFile(prefix,suffix);
    }

    public File get() {
        return tempFile;
    }

    @Override
    public void close() {
        // If deletion fails, the file is instead scheduled for deletion when the JVM exits.
        boolean result = tempFile.delete();
        if (!result) {
            tempFile.deleteOnExit();
        }

    }
}
