/*
 * Counts instances as the direct subdirectories of an instances directory, leaving out the one
 * named "common". The directory comes from a supplier, which is asked again on each count. A
 * strict counter always has a directory and passes read failures on. A lenient one turns a missing
 * directory or a read failure into an unknown count. SystemLicenseVerifier reports an IOException
 * as a violation but lets an unknown count pass.
 */
package com.taldezo.iam.license.domain.service.counter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Counts the instance directories in the instances directory of the config root. The directory
 * "common" holds what all instances share and is not an instance.
 */
public final class DefaultInstanceCounter implements InstanceCounter {

    private static final String COMMON_DIRECTORY = "common";

    private final Supplier<Optional<Path>> instancesDirectory;
    private final boolean strict;

    private DefaultInstanceCounter(Supplier<Optional<Path>> instancesDirectory, boolean strict) {
        this.instancesDirectory = instancesDirectory;
        this.strict = strict;
    }

    /**
     * A counter that fails if the directory cannot be read.
     */
    public static DefaultInstanceCounter strictInstanceCounter(Path instancesDirectory) {
        // The path is fixed when the counter is created; because Optional.of runs inside the
        // lambda, a null path throws NullPointerException on counting, not here.
        return new DefaultInstanceCounter(() -> Optional.of(instancesDirectory), true);
    }

    /**
     * A counter that reports an unknown count if no directory is given or it cannot be read.
     */
    public static DefaultInstanceCounter lenientInstanceCounter(Supplier<Optional<Path>> instancesDirectory) {
        return new DefaultInstanceCounter(instancesDirectory, false);
    }

    @Override
    public Optional<Integer> countInstances() throws IOException {
        Optional<Path> directory = instancesDirectory.get();
        if (directory.isEmpty()) {
            return Optional.empty();
        }
        // try-with-resources closes the directory stream, which Files.list keeps open until it is
        // closed.
        try (Stream<Path> entries = Files.list(directory.get())) {
            // Only direct entries are looked at, and plain files are not counted: a directory
            // holding common, prod and test plus one file gives 2.
            return Optional.of((int) entries.filter(Files::isDirectory)
                                            .filter(p -> !COMMON_DIRECTORY.equals(p.getFileName().toString()))
                                            .count());
        } catch (IOException e) {
            // Only an IOException from the listing is handled here; the supplier call and the
            // empty check run before this block.
            if (strict) {
                throw e;
            }
            return Optional.empty();
        }
    }
}
