/*
 * Wraps a Tomcat resource set built from one SPA customization folder or zip. Each factory builds
 * the set, registers it as a post resource on the given root, and wraps it. Post resources are
 * searched after the web app's main resources, so they add files but do not override them.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import java.nio.file.Path;
import java.time.Duration;

import lombok.Value;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.webresources.AbstractResourceSet;
import org.apache.catalina.webresources.DirResourceSet;

@Value
public class SpaResourceSet {

  private final AbstractResourceSet resourceSet;

  private SpaResourceSet(AbstractResourceSet resourceSet) {
    this.resourceSet = resourceSet;
  }

  public static SpaResourceSet spaZipResourceSet(
      WebResourceRoot root, String webAppMount, Path zipPath, Duration reloadDelay) {
    SpaCustomizationZipResourceSet zipResourceSet = new SpaCustomizationZipResourceSet(root, webAppMount, zipPath, reloadDelay);
    root.addPostResources(zipResourceSet);
    return new SpaResourceSet(zipResourceSet);
  }

  public static SpaResourceSet spaDirResourceSet(WebResourceRoot root, String webAppMount, String base) {
    // The internal path "/" exposes the whole directory at the mount.
    DirResourceSet dirResourceSet = new DirResourceSet(root, webAppMount, base, "/");
    root.addPostResources(dirResourceSet);
    return new SpaResourceSet(dirResourceSet);
  }
}
