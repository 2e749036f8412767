/*
 * Whenever Tomcat reopens the archive, compares the file's current size and modification time with
 * those seen last, and a mismatch queues a delayed reload on the owning context's servlet context.
 * Both constructors capture the initial attributes, so the first open after startup does not by
 * itself trigger a reload.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.jar.JarFile;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.webresources.WarResourceSet;

/**
 * Zip resource set that detects a replaced zip file and then schedules a reload of the cached
 * SPA customizations.
 */
public final class SpaCustomizationZipResourceSet extends WarResourceSet {

  /**
   * Overwritten on every open, so one replacement triggers a single reload at the first open after
   * it.
   */
  private SpaCustomizationZipFileAttributes nowActiveAttributes;

  private final SpaCacheReloadManager spaCacheReloadManager;

  public SpaCustomizationZipResourceSet(WebResourceRoot resourceRoot, String mount, Path zip)
      throws IllegalArgumentException {
    super(resourceRoot, mount, zip.toString());
    // Marks the set as serving static resources only.
    setStaticOnly(true);

    nowActiveAttributes = SpaCustomizationZipFileAttributes.fromFile(zip.toFile());
    spaCacheReloadManager = new SpaCacheReloadManager();
  }

  /**
   * Allows a custom cache reload delay.
   */
  SpaCustomizationZipResourceSet(WebResourceRoot resourceRoot, String mount, Path zip, Duration cacheReloadDelay)
      throws IllegalArgumentException {
    super(resourceRoot, mount, zip.toString());
    setStaticOnly(true);

    nowActiveAttributes = SpaCustomizationZipFileAttributes.fromFile(zip.toFile());
    spaCacheReloadManager = new SpaCacheReloadManager(cacheReloadDelay);
  }

  @Override
  protected JarFile openJarFile() throws IOException {
    File file = new File(getBase());
    SpaCustomizationZipFileAttributes possibleNewerAttributes = SpaCustomizationZipFileAttributes.fromFile(file);
    boolean hasNewerAttributes = !nowActiveAttributes.equals(possibleNewerAttributes);

    if (hasNewerAttributes) {
      spaCacheReloadManager.setCacheReloadAttributeWithDelay(getRoot().getContext().getServletContext());
    }

    nowActiveAttributes = possibleNewerAttributes;
    // The attributes are read before super opens the file, so a replacement made between the two
    // steps is caught at the next open.
    return super.openJarFile();
  }
}
