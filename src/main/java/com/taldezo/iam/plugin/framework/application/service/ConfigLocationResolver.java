/*
 * Declares a single-method callback that turns a location string into a file-system Path.
 */
package com.taldezo.iam.plugin.framework.application.service;

import java.io.IOException;
import java.nio.file.Path;

@FunctionalInterface
public interface ConfigLocationResolver {

    Path resolve(String location) throws IOException;
}
