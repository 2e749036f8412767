/*
 * Describes how activation letters are turned into files. A report renderer produces them into the
 * output directory, optionally going through a working directory first, and the letter language
 * can be read from a named context data field of the user. Renderer and output directory are
 * required and exposed directly. The two optional settings are returned as Optional, so callers
 * see when they are absent. The plugin declaration asks for both directories to exist and be
 * writable.
 */
package com.taldezo.iam.admin.application.configuration.airlock2fa;

import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.io.File;
import java.util.Optional;

/**
 * How Airlock 2FA letters are rendered and where the rendered files go.
 */
@Plugin(displayName = "Airlock 2FA Letter Printing Options",
        description = "Settings for rendering Airlock 2FA letters into files.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Airlock2FALetterPrintingOptionsConfig {

  /**
   * Required by the plugin declaration, but a builder-made instance can still leave it null.
   */
  @Getter
  @PluginProperty(description = "The report renderer that renders the letters.", optional = false)
  private ReportRenderer renderer;

  @Getter
  @FileProperty(
      description = "Directory in the file system to put the rendered letters in. The directory is either"
          + " absolute or relative to the JVMs current directory.",
      optional = false, isDirectory = true, assureExistence = true, assureWritable = true,
      exampleValues = "instances/common/airlock2fa-letters")
  private File outputDirectory;

  /**
   * Optional. When unset, letters are written directly into the output directory.
   */
  @FileProperty(
      description = "A writable directory used to store partial letters. If defined, letters are rendered into"
          + " this directory and moved to the output directory once they are done. Make sure that both directories"
          + " reside in the same file system.",
      optional = true, isDirectory = true, assureExistence = true, assureWritable = true,
      exampleValues = "instances/common/airlock2fa-letters/inwork")
  private File workingDirectory;

  /**
   * Holds the name of a context data field, not a language code itself. Its getter hands it out
   * wrapped in an Optional.
   */
  @StringProperty(
      description = "The context data field that holds the language of the letter. If not set, or if the user"
          + " has no value in it, the renderer's default language is used.",
      optional = true,
      suggestedValues = "language")
  private String languageContextDataName;

  public Optional<File> getWorkingDirectory() {
    return Optional.ofNullable(workingDirectory);
  }

  public Optional<String> getLanguageContextDataName() {
    return Optional.ofNullable(languageContextDataName);
  }
}
