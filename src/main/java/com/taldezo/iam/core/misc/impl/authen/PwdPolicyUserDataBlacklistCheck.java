/*
 * Rejects a new password that matches the user's name or values from the user's context data,
 * compared either for equality or for containment. preprocessConfiguration derives two pieces of
 * state from the configured properties: whether the "@ALL" key selects every context entry, and
 * the list of compiled date formats. validatePassword runs compareValues on the username and on
 * each chosen context value. compareValues turns each Date into one string per format and compares
 * trimmed, optionally lowercased strings through checkWithComparisonStrategy. The static
 * validateConfiguration rejects unparsable date patterns before activation, and
 * preprocessConfiguration must have run before validatePassword is called.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordBlacklistViolation;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.locale.LocaleUtil;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * A password policy which checks the new password against the user's own data (the username and context data).
 * <p>A new password gets rejected if it matches one of these items according to the configured comparison strategy,
 * ignoring case differences if the flag <code>ignoreCase</code> is set.</p>
 * <p>The plugin can be configured to either look at all context data or selected pieces of context data
 * (see configuration properties below). The user name is handled separately. </p>
 * <p>Because birth dates (and other dates) are of special interest in this check, the configuration allows to specify
 * one or more date-conversion patterns. If they are provided, the plugin converts any dates in the context data using
 * all specified patterns when comparing them to the new password.</p>
 * <p>All pieces of context data that are not of type string and not of type date are converted to a string by calling the
 * toString()-method on the object.</p>
 */
@Plugin(description = "A password policy to check whether the new password corresponds to user data such as the user's name, " +
    "home town, birth date, etc. " +
    "<p>The items on the black-list - which will not be accepted as new password - must be part of the context data " +
    "of the user or the username itself.</p>" +
    "<p>The plugin can be configured to either look at all context data or selected pieces of context data (see " +
    "configuration properties below). The user name is handled separately. </p>" +
    "<p>Because birth dates (and other dates) are of special interest in this check, the configuration allows to " +
    "specify one or more date-conversion patterns. If they are provided, the plugin converts any dates in the context " +
    "data using all specified patterns when comparing them to the new password.</p>" +
    "<p>All pieces of context data that are not of type string and not of type date are converted to a string by " +
    "calling the toString()-method on the object.</p>",
    displayName = "User Data Blacklist Password Policy")
@NoArgsConstructor
public class PwdPolicyUserDataBlacklistCheck implements PasswordPolicyCheck {

  /**
   * EQUALS requires the whole trimmed password to equal the value; CONTAINS only requires the
   * value to appear somewhere inside the password.
   */
  enum ComparisonStrategy {
    EQUALS,
    CONTAINS
  }

  /**
   * This check covers all five contexts, including login and admin resets.
   */
  private final List<PolicyCheckContext> suitableContexts =
      Lists.newArrayList(PolicyCheckContext.LOGIN, PolicyCheckContext.RESET_BY_USER,
          PolicyCheckContext.RESET_BY_ADMIN, PolicyCheckContext.MANDATORY_CHANGE,
          PolicyCheckContext.VOLUNTARY_CHANGE);

  /**
   * If this key appears anywhere in selectedContextData, in any letter case, the check switches to
   * every context entry.
   */
  public static final String ALL_CONTEXT_DATA = "@ALL";


  @BooleanProperty(description = "If this property is set to TRUE, the new password will also be checked against " +
      "the username (which is usually not part of the context data).<br/>" +
      "Note that this property does not depend on the selected context data items. Example: If the username " +
      "is part of the context data and this property is FALSE, the username will be used nevertheless because " +
      "it is part of context data.", optional = true, defaultValue = "true")
  private boolean checkUserName;

  @StringListProperty(description = "A of keys referencing the pieces of context data to include " +
      "in the check. The special value \"@ALL\" can be used to reference all context data items.",
      optional = true, exampleElements = {"@ALL", "town", "zip", "birthdate", "streetAddress"})
  private List<String> selectedContextData;

  @StringListProperty(description =
      "Zero one or more date patterns used for the comparison the new passwords with dates or timestamps in the " +
      "context data.<br/>All dates or timestamps (everything with type java.util.Date or a subclass) in the context data " +
      "is converted using all provided date-format patterns with this property." +
      "<p>The data-format patterns are as specified in JDK 1.6 Java class SimpleDateFormat.</p>",
      optional = true, exampleElements = {"dd.MM.yyyy", "MM-dd-yyyy", "ddMM", "yyyyMMddHHmmss"})
  private List<String> conversionPatterns;
  /**
   * Names the property whose pattern list validateConfiguration reads and names in a constraint
   * violation.
   */
  private static final String CONVERSION_PATTERNS_FIELD = "conversionPatterns";

  @BooleanProperty(description = "If set to TRUE, the case of characters is ignored when comparing the new password " +
      "to the black-list items.", optional = true, defaultValue = "false")
  private boolean ignoreCase;

  @EnumProperty(description =
      "Specifies how user data is matched against the password.<ul>" +
      "<li>EQUALS: the policy triggers if user data exactly matches the password (default).</li>" +
      "<li>CONTAINS: the policy triggers if the password contains user data.</li></ul>",
      optional = true, defaultValue = "EQUALS")
  private ComparisonStrategy comparisonStrategy;

  /**
   * Compiled from the non-blank conversionPatterns on each activation. When it is empty, Date
   * values are compared through their toString form.
   */
  private List<FastDateFormat> dateFormats;

  /**
   * Derived on activation from selectedContextData. When true, the individually selected keys are
   * ignored and every entry is checked.
   */
  private boolean useAllContextData;

  @Builder
  public PwdPolicyUserDataBlacklistCheck(boolean checkUserName, List<String> selectedContextData,
                                         List<String> conversionPatterns, boolean ignoreCase,
                                         ComparisonStrategy comparisonStrategy) {
    this.checkUserName = checkUserName;
    this.selectedContextData = selectedContextData;
    this.conversionPatterns = conversionPatterns;
    this.ignoreCase = ignoreCase;
    this.comparisonStrategy = comparisonStrategy;
  }


  /** {@inheritDoc} */
  @Override
  public PasswordPolicyViolation validatePassword(String passwordToValidate, String oldPassword,
                   PasswordHash usedPasswordHashFunction, AuthUserBean userData) throws PasswordServiceException {
    Objects.requireNonNull(passwordToValidate, "passwordToValidate must not be null");
    // With no user there is nothing to compare against, so the password is accepted.
    if (userData == null) {
      return null;  // accept password if user is unknown
    }

    // The username is checked first, so a password matching both the name and a context value is
    // reported as a username violation.
    if (checkUserName && compareValues(passwordToValidate, userData.getName())) {
      return new PasswordBlacklistViolation("User Data (username)");
    }

    if (useAllContextData) {
      Map<String, Object> contextData = userData.getContextData();
      if (contextData != null) {
        // Entries are checked in the map's iteration order, and the key of the first match is
        // named in the violation.
        for (Map.Entry<String, Object> e : contextData.entrySet()) {
          if (compareValues(passwordToValidate, e.getValue())) {
            return new PasswordBlacklistViolation("User Data (" + e.getKey() + ")");
          }
        }
      }
    } else {
      Map<String, Object> contextData = userData.getContextData();
      if (contextData != null) {
        // Keys missing from the map yield null, which compareValues treats as no match.
        for (String key : selectedContextData) {
          Object value = contextData.get(key);
          if (compareValues(passwordToValidate, value)) {
            return new PasswordBlacklistViolation("User Data (" + key + ")");
          }
        }
      }
    }
    return null;  // accept password, not found in user data
  }


  private boolean compareValues(String passwordToValidate, Object valueToCompareAgainst) throws PasswordServiceException {
    if (valueToCompareAgainst == null) {
      return false;
    }
    // Dates are formatted only when at least one pattern exists. For example, with pattern "ddMM"
    // the date 5 March becomes "0503", which matches the password "0503" under EQUALS. Without
    // patterns, a Date falls through to its toString form.
    if (valueToCompareAgainst instanceof Date && !dateFormats.isEmpty()) {
      Date d = (Date) valueToCompareAgainst;
      for (FastDateFormat df : dateFormats) {
        // compare each formatted representation of the date
        if (compareValues(passwordToValidate, df.format(d))) {
          return true;
        }
      }
      return false;
    }

    String stringValue = valueToCompareAgainst.toString().trim();
    // Empty values must be rejected after trimming, because under CONTAINS every password contains
    // the empty string.
    if (stringValue.isEmpty()) {
      return false;
    } else if (ignoreCase) {
      // Both sides are lowercased with the same locale. For example, with ignoreCase set, the
      // value "Zurich" and the password "zurich123" match under CONTAINS but not under EQUALS.
      return checkWithComparisonStrategy(passwordToValidate.trim().toLowerCase(LocaleUtil.getForUserStrings()),
          stringValue.toLowerCase(LocaleUtil.getForUserStrings()));
    } else {
      return checkWithComparisonStrategy(passwordToValidate.trim(), stringValue);
    }
  }

  private boolean checkWithComparisonStrategy(String pwd, String value) throws PasswordServiceException {
    switch (comparisonStrategy) {
      case EQUALS :
        return pwd.equals(value);
      case CONTAINS :
        return pwd.contains(value);
    }
    // Reached only for a strategy value that has no case above.
    throw new PasswordServiceException("Unknown comparison strategy: " + comparisonStrategy);
  }

  @ConfigurationValidator
  public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
                                           ConfigurationContext context, Environment validationEnvironment)
      throws ConfigurationException {
    // Runs on the candidate configuration before activation, so an invalid pattern is reported as
    // a property error on conversionPatterns.
    checkDateFormatPatterns(config, env, context);
  }

  private static void checkDateFormatPatterns(PluginConfiguration config, ConfigurationEnvironment env,
                                              ConfigurationContext context)
      throws ConfigurationException {
    // Reads the effective list for the given environment and context from the configuration, since
    // this static method has no instance fields to use.
    List<String> dateTimePatterns = StringListPropertyValueReader
        .effectiveStringListConfigValue(config, CONVERSION_PATTERNS_FIELD, env, context);
    for (String pattern : dateTimePatterns) {
      // Blank patterns are skipped here just as in preprocessConfiguration, so both methods accept
      // the same lists.
      if (StringUtils.isNotBlank(pattern)) {
        try {
          // getInstance throws IllegalArgumentException for an invalid pattern; the returned
          // formatter is discarded because only the parse check matters here.
          FastDateFormat.getInstance(pattern);
        } catch (IllegalArgumentException e) {
          throw new PropertyConstraintViolationException(CONVERSION_PATTERNS_FIELD, config, env, context,
              "The date format pattern \"" + pattern  +"\" is not valid.", e);
        }
      }
    }
  }


  /** Called whenever the configuration changes. */
  @AfterConfigActivation
  void preprocessConfiguration() throws InitializeException {
    // The flag is reset first so that removing "@ALL" from the configuration turns it off again on
    // the next activation.
    useAllContextData = false;
    for (String ctxDataKey : selectedContextData) {
      if (ctxDataKey.equalsIgnoreCase(ALL_CONTEXT_DATA)) {
        useAllContextData = true;
        break;
      }
    }

    // A fresh list on each activation drops the formats of patterns that are no longer configured.
    dateFormats = new ArrayList<>();
    for (String pattern : conversionPatterns) {
      if (StringUtils.isNotBlank(pattern)) {
        try {
          dateFormats.add(FastDateFormat.getInstance(pattern));
        } catch (IllegalArgumentException e) {
          // An invalid pattern makes activation fail, with the offending pattern named in the
          // message.
          throw new InitializeException("The date format pattern \"" + pattern + "\" is invalid.", e);
        }
      }
    }
  }


  /** {@inheritDoc} */
  @Override
  public boolean isSuitableFor(PolicyCheckContext context) {
    return suitableContexts.contains(context);
  }
}
