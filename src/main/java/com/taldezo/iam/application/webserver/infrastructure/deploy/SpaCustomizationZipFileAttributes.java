/*
 * Captures a file's size and last-modified time. SpaCustomizationZipResourceSet compares two
 * captures by Lombok's value equality to tell whether its zip was replaced.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import java.io.File;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SpaCustomizationZipFileAttributes {
  private final long length;
  private final long modified;

  public static SpaCustomizationZipFileAttributes fromFile(File file) {
    return new SpaCustomizationZipFileAttributes(file.length(), file.lastModified());
  }
}
