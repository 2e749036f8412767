/*
 * Finds the directory of an instance beneath a configuration root and wraps it in an IamInstance,
 * using the directory's name as the instance name. A non-empty name is resolved through the config
 * root and accepted only if it is an existing directory. With no name, the instances directory is
 * scanned, and a result comes back only when it holds exactly one visible directory other than
 * common. The common directory is reachable only by name, and resolveCommonFromInstancePath finds
 * it as a sibling of an instance directory.
 */
package com.taldezo.iam.application.parameters.infrastructure;

import com.taldezo.iam.application.parameters.domain.model.IamConfigRoot;
import com.taldezo.iam.application.parameters.domain.model.IamInstance;
import com.google.common.base.Strings;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class IamInstanceResolver {

    public static Optional<IamInstance> getInstanceInfo(IamConfigRoot configRoot, @Nullable String instanceName) {
        // getFileName is null for a root path, which turns into an empty result instead of an
        // instance.
        return getInstanceDirectory(configRoot, instanceName)
            .flatMap(instanceDir -> Optional.ofNullable(instanceDir.getFileName())
                .map(path -> new IamInstance(path.toString(), instanceDir)));
    }

    private static Optional<Path> getInstanceDirectory(IamConfigRoot configRoot, @Nullable String instanceName) {
        if (Strings.isNullOrEmpty(instanceName)) {
            return getSingleInstanceDirectory(configRoot);
        }
        return Optional.of(configRoot.resolveInstanceDirectory(instanceName))
            .filter(Files::isDirectory);
    }

    public static boolean isCommonInstance(Path instanceDir) {
        // Path.endsWith compares whole name elements, so instances/common matches but
        // instances/mycommon does not.
        return instanceDir.endsWith("common");
    }

    private static Optional<Path> getSingleInstanceDirectory(IamConfigRoot configRoot) {
        Path instancesDir = configRoot.resolveInstancesDirectory();
        List<Path> directories = getInstanceDirectories(instancesDir);
        // A single instance is only usable as a shortcut if it is not common (which can only be used explicitly).
        int size = directories.size();
        // Zero or several candidates give an empty result; the method never picks one of several.
        if (size == 1) {
            return Optional.of(directories.getFirst());
        } else {
            return Optional.empty();
        }
    }

    private static List<Path> getInstanceDirectories(Path instancesDir) {
        if (!Files.isDirectory(instancesDir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> pathStream = Files.list(instancesDir)) {
            return pathStream
                .filter(Files::isDirectory)
                .filter(dir -> {
                    try {
                        return !Files.isHidden(dir);
                    } catch (IOException ex) {
                        // An IOException cannot leave the lambda, so it is rethrown unchecked; the
                        // outer catch does the same for listing failures.
                        throw new IllegalStateException(ex);
                    }
                })
                .filter(dir -> !isCommonInstance(dir))
                .toList();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Path resolveCommonFromInstancePath(Path instanceDir) {
        // For instances/prod this gives instances/common.
        return instanceDir.resolveSibling("common");
    }

    private IamInstanceResolver() {
        throw new AssertionError();
    }
}
