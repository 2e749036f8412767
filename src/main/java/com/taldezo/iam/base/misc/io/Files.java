package com.taldezo.iam.base.misc.io;

import com.taldezo.iam.base.misc.exception.ThrowingConsumer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/**
 * Static helpers for copying and replacing files.
 */
public final class Files {

    private Files() {}

    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        java.nio.file.Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void replaceFile(File tempFile, File targetFile) throws IOException {
        replaceFile(tempFile.toPath(), targetFile.toPath());
    }

    public static void replaceFile(Path tempFile, Path targetFile) throws IOException {
        tryAtomicMove(tempFile, targetFile);
    }

    /**
     * Attempts to move the file atomically, falls back to not-atomic moves if that fails.
     */
    private static void tryAtomicMove(Path source, Path target) throws IOException {
        // Attempt 2 is for file systems that reject ATOMIC_MOVE. If attempt 3 fails after the
        // delete, the target is gone and the source is left in place.
        try {
            java.nio.file.Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); // attempt 1
        } catch (IOException atomicMoveException) {
            try {
                java.nio.file.Files.move(source, target, StandardCopyOption.REPLACE_EXISTING); // attempt 2: not-atomic, target is replaced
            } catch (IOException replaceException) {
                java.nio.file.Files.deleteIfExists(target);                 // attempt 3: not-atomic, target is deleted first
                java.nio.file.Files.move(source, target);
            }
        }
    }

    /**
     * @param targetFile the file to be replaced
     * @param action its given a temporary file, if the action succeeds, the given target file is replaced
     */
	@SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "Regular files have parents and file names")
    public static void doAtomicallyViaSiblingTempFile(Path targetFile, ThrowingConsumer<Path, IOException> action) throws IOException {
        // The temp file sits next to the target so the final move stays on one file system and can
        // be atomic. For "app.json" the name looks like "app.json<random>.tmp".
        Path tempFile = java.nio.file.Files.createTempFile(targetFile.toAbsolutePath().getParent(), targetFile.getFileName().toString(), ".tmp");
        // Permissions are set before the action writes, so the replaced file keeps the target's
        // mode. A target that does not exist yet gets rw-rw-r--.
        setPosixPermissionsFrom(tempFile, targetFile, "rw-rw-r--"); 
        action.accept(tempFile);
        // If the action throws, this is not reached: the target stays unchanged and the temp file
        // is left behind.
        replaceFile(tempFile, targetFile);
    }

    /**
     * On POSIX-compatible file systems (Linux/Mac/Unix etc.), set POSIX permissions on the given target file.
     *
     * @param targetFile           the PosixFile on which the mode of templateFile is set
     * @param templateFile         the File from which the POSIX permissions are copied, may be potentially non-existent
     * @param fallbackPermissions  the permissions to set on the target file when the templateFile does not exist on
     *                             POSIX-compatible filesystems
     */
    private static void setPosixPermissionsFrom(Path targetFile, Path templateFile, String fallbackPermissions) throws IOException {
        // On non-POSIX file systems the view is null and the temp file keeps its default
        // permissions.
        boolean isPosix = java.nio.file.Files.getFileAttributeView(targetFile, PosixFileAttributeView.class) != null;
        if (isPosix) {
            Set<PosixFilePermission> permissions =
                    java.nio.file.Files.exists(templateFile) ? java.nio.file.Files.getPosixFilePermissions(templateFile) :
                            PosixFilePermissions.fromString(fallbackPermissions);
            java.nio.file.Files.setPosixFilePermissions(targetFile, permissions);
        }
    }

}
