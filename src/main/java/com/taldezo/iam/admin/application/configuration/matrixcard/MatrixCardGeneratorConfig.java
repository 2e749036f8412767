/*
 * Holds the settings for generating token lists (matrix cards): the token alphabet, token length
 * and count, a hash plugin for the stored token values, a renderer plugin, and how rendered files
 * are named, placed and cleaned up. Values arrive through the annotated fields, or through the
 * Lombok builder or constructors. The class itself only exposes them through accessors. The ranges
 * and required flags in the annotations are declarations only; nothing in this class checks them.
 * The two directories come back wrapped in Optional, and the filename prefix and suffix come back
 * as nullable strings.
 */
package com.taldezo.iam.admin.application.configuration.matrixcard;

import com.taldezo.iam.core.misc.renderer.TokenListRenderer;
import com.taldezo.iam.core.misc.tanserver.core.TokenType;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;
import java.util.Optional;

@Plugin(description = "Configuration settings for the generation of matrix cards.")
@PluginLicenseRestriction(moduleAffiliation = "Matrixcard")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class MatrixCardGeneratorConfig {

  /**
   * Required setting; together with tokenLength it fixes the shape of every token, so an alphabet
   * paired with a length of 4 yields four-character tokens drawn from that alphabet.
   */
  @EnumProperty(description = "Defines the alphabet (or set of characters) of which a token is composed.<br/>", optional = false)
  private TokenType.Alphabet tokenAlphabet;

  /**
   * Declares a minimum of 1 and no maximum; as a primitive int it reads 0 when left unset on a
   * builder-made instance.
   */
  @IntegerProperty(
      description = "Specifies the length of each token on the token list.", optional = false,
      minValue = 1, exampleValues = {3, 4, 5, 6})
  private int tokenLength;

  /**
   * Declared range is 1 to 10000 tokens per list, so an example value of 84 means one list carries
   * 84 tokens.
   */
  @IntegerProperty(description = "Specifies the total number of tokens per token list.", optional = false,
      minValue = 1, maxValue = 10000, exampleValues = {70, 84, 130})
  private int tokensPerList;

  /**
   * Required plugin reference; getHashFunction hands back this instance unchanged.
   */
  @PluginProperty(description = "Specifies the hash function plugin used by this plugin "
      + "in order to produce hash value of the tokens. Using an insecure hash function (such as the "
      + "<code>IdentityPasswordHash</code> plugin) results potential security vulnerability in that "
      + "the token lists may easily be reconstructed from the stored hash values.", optional = false)
  private PasswordHash hashFunction;

  @PluginProperty(description = "Specifies the token list renderer plugin used.", optional = false)
  private TokenListRenderer tokenListRenderer;

  /**
   * Primitive boolean, so it can never be absent; it is either true or false.
   */
  @BooleanProperty(
      description = "Deletes old rendered token lists of a user from the file system when a new one is rendered. "
          + "Setting this to TRUE results in at most one rendered token list per user."
          + "<br/>If this property is set to TRUE, the plugin must have permission to delete files from the directory.",
      optional = true, defaultValue = "true")
  private boolean deleteOldTokenLists;

  /**
   * Stays null when not configured, which getWorkingDirectory turns into an empty Optional.
   */
  @FileProperty(
      description = "A writable directory used to store partial reports."
          + "<br/>If this property is defined, the token lists are not directly generated into the output"
          + " directory (see other property) but they are generated into"
          + " this working directory and are moved to the output directory once they are done.<br/>"
          + "This helps to solve problems with processes automatically reading the rendered token lists and "
          + "reading partial token lists during the generation process."
          + " Make sure that the working directory and the output directory reside in the same file system "
          + "(if not the moving of the generated file will not be atomic).<br/>The directory is either "
          + "absolute or relative to the JVMs current directory.",
      optional = true, isDirectory = true, assureExistence = true, assureWritable = true,
      exampleValues = "instances/test/pdfs/inwork")
  private File workingDirectory;

  /**
   * Also optional and left null when unset, surfacing as an empty Optional from
   * getOutputDirectory.
   */
  @FileProperty(
      description = "Directory in the file system to put the rendered token lists in. The directory is either"
          + " absolute or relative to the JVMs current directory.<p>This property is not required if the renderer plugin"
          + " (see separate property) does not write on the output stream (e.g. sends it somewhere else)."
          + " It is required otherwise.</p><p><b>Note:</b> If this property is not defined and"
          + " the used renderer plugin writes on the output stream, then the result (e.g. a PDF file) is lost.</p>",
      optional = true, isDirectory = true, assureExistence = true, assureWritable = true,
      exampleValues = "instances/test/pdfs")
  private File outputDirectory;

  @StringProperty(
      description = "Filename prefix for rendered report files. It is important to set this to a unique value "
          + "for the kind of reports generated by this task. When this task deletes old reports, it looks at this prefix "
          + "(and the user id) in order to find out what files to delete. Thus, if this prefix "
          + "is the same as for other reports and the reside in the same directory, other reports "
          + "may be deleted.<p>Do not use the prefix \"pwd-\" if password- reports are stored in the same directory. "
          + "This prefix is the default for password letters (and not configurable in older plugin versions).</p>"
          + "<p>This property is optional to be backwards compatible. It is "
          + "strongly recommended to define a prefix.</p>",
      optional = true, suggestedValues = {"tan-", "matrix-", "gridcard-"})
  private String fileNamePrefix;

  /**
   * Like the prefix, it has no default and stays null when not configured.
   */
  @StringProperty(
      description = "Filename suffix for rendered token list files.",
      optional = true, suggestedValues = {".pdf", ".docx", ".txt"})
  private String fileNameSuffix;

  /**
   * Wraps the possibly-null field in Optional, so callers must handle the unset case explicitly;
   * the other accessors return their fields as stored.
   */
  public Optional<File> getOutputDirectory() {
    return Optional.ofNullable(outputDirectory);
  }

  public Optional<File> getWorkingDirectory() {
    return Optional.ofNullable(workingDirectory);
  }

  public TokenType.Alphabet getTokenAlphabet() {
    return tokenAlphabet;
  }

  public int getTokenLength() {
    return tokenLength;
  }

  public int getTokensPerList() {
    return tokensPerList;
  }

  public PasswordHash getHashFunction() {
    return hashFunction;
  }

  public TokenListRenderer getTokenListRenderer() {
    return tokenListRenderer;
  }

  public boolean isDeleteOldTokenLists() {
    return deleteOldTokenLists;
  }

  /**
   * Returns null when no prefix was configured, since the field has no default.
   */
  @Nullable
  public String getFileNamePrefix() {
    return fileNamePrefix;
  }

  /**
   * Returns null when no suffix was configured.
   */
  @Nullable
  public String getFileNameSuffix() {
    return fileNameSuffix;
  }
}
