/*
 * Turns a configuration location string into a filesystem Path, rejecting null through Guava's
 * checkNotNull before delegating to Paths.get.
 */
package com.taldezo.iam.plugin.framework.infrastructure.service;

import com.taldezo.iam.plugin.framework.application.service.ConfigLocationResolver;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;

public class DefaultConfigLocationResolver implements ConfigLocationResolver {
  @Override
  public Path resolve(String path) {
    Preconditions.checkNotNull(path);
    return Paths.get(path);
  }
}
