/*
 * Turns configured file locations into files, leaving absolute ones unchanged and placing relative
 * ones under the root directory given at construction.
 */
package com.taldezo.iam.sensitivevalues.application.service;

import java.io.File;

/**
 * Resolves file locations: an absolute location stays as it is, a relative one is taken relative
 * to the root directory (the config root).
 */
public class FileLocationResolver {

    private final File rootDirectory;

    public FileLocationResolver(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    public File resolve(File location) {
        // For example, root /etc/iam and location secrets.properties give
        // /etc/iam/secrets.properties.
        return location.isAbsolute() ? location : new File(rootDirectory, location.getPath());
    }

    public File resolve(String location) {
        return resolve(new File(location));
    }
}
