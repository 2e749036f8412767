/*
 * Rejects a new password when it exactly matches a line of a configured text file. On each
 * configuration activation, preprocessConfiguration reads the file into the in-memory set
 * blacklistedPasswords, lowercasing each line when ignoreCase is set. validatePassword applies the
 * same lowercasing to the candidate and then tests whether the set contains it. The set therefore
 * has to be built before any validation, and a changed ignoreCase only takes effect once the file
 * has been read again. isSuitableFor limits the check to a fixed list of policy contexts.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordBlacklistViolation;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.locale.LocaleUtil;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * A simple password policy which checks for equality against a number of elements on an easy-to-setup
 * black-list which is read from a file.
 * <p>The file is a regular text-file that is read when the configuration is read/changed.
 * Each line contains the password-string once. If the file-name is not an absolute path, the file
 * is loaded relative to the path of the JVM that runs the plug-ins.</p>
 */
@Plugin(description = "A password policy to check whether the new password is on a static blacklist (dictionary). <p>The " +
    "black-listed passwords are read from a simple text file with one password per line.<br/>Example:<br/><code>secret" +
    "</code><br/><code>changeme</code><br/><code>password</code><br/><code>letmein</code><br/></p><p>Line-breaks can be " +
    "Windows- or Unix-style.</p>", displayName = "Static Blacklist Password Policy")
@NoArgsConstructor
public class PwdPolicyStaticBlacklistCheck implements PasswordPolicyCheck {
  private static final ELogger LOG = ELoggerFactory.getLogger(PwdPolicyStaticBlacklistCheck.class);

  /**
   * These are the five contexts in which this check applies; for any other context isSuitableFor
   * returns false.
   */
  private final List<PolicyCheckContext> suitableContexts =
      Arrays.asList(PolicyCheckContext.LOGIN, PolicyCheckContext.RESET_BY_USER, PolicyCheckContext.RESET_BY_ADMIN,
          PolicyCheckContext.MANDATORY_CHANGE, PolicyCheckContext.VOLUNTARY_CHANGE);

  @FileProperty(description = "Name of the file with the black-listed passwords (see plugin description). " +
      "If using a relative path name, it is loaded relative to the current directory of the JVM.", optional = false,
      exampleValues = {"pwd-dictionary.txt", "/opt/airlock/pwd-black-list.txt"}, assureExistence = true,
      isFile = true, assureReadable = true)
  private File blackListFile;

  @BooleanProperty(description = "If set to TRUE, the case of characters is ignored when comparing the new password " +
      "to the black-list items.", optional = true, defaultValue = "false")
  private boolean ignoreCase;

  /**
   * Holds the normalized blacklist entries. It is null until the first activation and is replaced
   * with a fresh set on every later one.
   */
  private Set<String> blacklistedPasswords;

  @Builder
  public PwdPolicyStaticBlacklistCheck(File blackListFile, boolean ignoreCase) {
    this.blackListFile = blackListFile;
    this.ignoreCase = ignoreCase;
  }


  /** {@inheritDoc} */
  @Override
  public PasswordPolicyViolation validatePassword(String passwordToValidate, String oldPassword,
                   PasswordHash usedPasswordHashFunction, AuthUserBean userData) throws PasswordServiceException {
    Objects.requireNonNull(passwordToValidate, "passwordToValidate must not be null");
    // The candidate is lowercased with the same locale as the stored lines so both sides stay
    // comparable. The password is not trimmed, so " secret" does not match "secret".
    String internalPwd = ignoreCase ? passwordToValidate.toLowerCase(LocaleUtil.getForUserStrings()) : passwordToValidate;
    // A hit yields a violation that names the file path as its source; the null at the end tells
    // the caller the password is accepted.
    if (blacklistedPasswords.contains(internalPwd)) {
      return new PasswordBlacklistViolation(blackListFile.getPath());
    }
    return null;  // accept password, not blacklisted
  }


  /** Called whenever the configuration changes. It reads the file with blacklisted passwords and saves it to memory. */
  @AfterConfigActivation
  void preprocessConfiguration() throws InitializeException {
    // Building a new set each time means entries removed from the file are gone after
    // reactivation; the initial capacity only presizes the set.
    blacklistedPasswords = new HashSet<>(1000);
    Path localFile = blackListFile.toPath();
    boolean localIgnoreCase = ignoreCase;
    // Lines are decoded with the platform default charset, so how non-ASCII entries are read
    // depends on the JVM's settings.
    try (BufferedReader reader = Files.newBufferedReader(localFile, Charset.defaultCharset())) {
      String line = reader.readLine();
      while (line != null) {
        // Whitespace-only lines are skipped, but other lines are stored untrimmed, so trailing
        // spaces become part of the entry. readLine strips both Windows and Unix line endings.
        if (StringUtils.isNotBlank(line)) {  // ignore empty lines
          if (localIgnoreCase) {
            blacklistedPasswords.add(line.toLowerCase(LocaleUtil.getForUserStrings()));
          } else {
            blacklistedPasswords.add(line);
          }
        }
        line = reader.readLine();
      }
      // The count is of distinct entries after normalization. For example, with ignoreCase set,
      // the lines "Secret" and "secret" count as one.
      LOG.info("Read " + blacklistedPasswords.size() + " distinct words from password blacklist \"" + localFile + "\".");
    } catch (IOException e) {
      // Any read failure aborts activation with an InitializeException, so an unreadable file is
      // reported when the configuration is applied rather than during validation.
      throw new InitializeException("Cannot read file list of blacklisted passwords \"" + localFile +
          "\": " + e.getMessage(), e);
    }
  }


  /** {@inheritDoc} */
  @Override
  public boolean isSuitableFor(PolicyCheckContext context) {
    return suitableContexts.contains(context);
  }
}
