/*
 * Configuration for a password repository that checks passwords against one or more RADIUS
 * servers, with settings for attribute logging, the NAS identifier, the username source, role
 * extraction and attribute encoding. Two static validators check the raw configuration. One checks
 * that the encoding names a charset. The other checks that the roles attribute type is blank, a
 * known name, or a positive number. After activation, setupRolesAttributeId resolves that type
 * into a numeric ID once, so getRolesAttributeId depends on activation having run. getEncoding and
 * getNasIdentifier derive their values anew on each call.
 */
package com.taldezo.iam.common.application.configuration.password.repository.radius;

import com.taldezo.iam.common.api.application.configuration.valueprovider.UsernameToPropagateProviderConfig;
import com.taldezo.iam.common.application.configuration.password.repository.PasswordRepositoryConfig;
import com.taldezo.iam.common.application.configuration.valueprovider.UserPrincipalNameProviderConfig;
import com.taldezo.iam.core.misc.impl.authen.RadiusAuthenticator;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.core.misc.util.radius.RadiusConnectionSettings;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.lang3.StringUtils;

@Plugin(displayName = "RADIUS Password Repository",
    description  = "<p>Password repository that verifies the password by calling a RADIUS server.<p>\n"
                 + "<p><em>This repository can only be used for password checks, not for changing or setting a password.</em></p>"
)
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = { "Basic Settings" })
@PluginLicenseRestriction(moduleAffiliation = "RadiusClient")
@NoArgsConstructor
public final class RadiusPasswordRepositoryConfig implements PasswordRepositoryConfig {

  /** Mapping from attribute names to a known attribute ID. */
  private static final Map<String, Long> KNOWN_ATTRIBUTE_TYPES = Map.of(
      "Reply-Message (18)",     18L,
      "Filter-Id (11)",         11L,
      "Class (25)",             25L,
      "Unassigned (21)",        21L,
      "Vendor Specific (26)",   26L);

  // minElements = 1 rejects an empty list. Through the builder, the @Singular parameter collects
  // servers one at a time and keeps their order, which is the failover order.
  @PluginListProperty(optional = false, minElements = 1, description = "The RADIUS server(s) to connect to. If more than one is provided, the list is used for failover.")
  @TestletProperty(testletClass = RadiusAuthenticator.RadiusAuthenticationTestlet.class, buttonToolTip = "Test connection to Radius server")
  @GroupProperty(groupIdentifier = "Basic Settings")
  @Getter private List<RadiusConnectionSettings> radiusServers;

  // A primitive, so an unset value reads as false, matching the default.
  @BooleanProperty(defaultValue = "false", optional = true, description =
      "If enabled, the RADIUS attributes sent to the server and received from the server are logged at INFO level.\n"
          + "This is useful during integration and for debugging but it is generally not suitable for productive systems.")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  @Getter private boolean logRadiusAttributes;

  // Stored untrimmed; getNasIdentifier trims it and turns a blank value into empty.
  @StringProperty(displayName = "NAS Identifier", description = "The NAS-Identifier to set in all requests. The NAS-Identifier can be used instead of an "
      + "IP address to identify the client.", optional = true, minLength = 3)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private String nasIdentifier;

  // When nothing is configured, the user principal name provider is used.
  @PluginProperty(description = "Provides the username to be sent to the RADIUS server.", optional = true, defaultValue = UserPrincipalNameProviderConfig.class)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  @Getter private UsernameToPropagateProviderConfig usernameProvider;

  // The suggested values are exactly the keys of KNOWN_ATTRIBUTE_TYPES. Any other non-blank input
  // must parse as a positive long, as enforced by validateRolesAttributeType.
  @StringProperty(suggestedValues = {"Reply-Message (18)", "Vendor Specific (26)", "Filter-Id (11)", "Class (25)", "Unassigned (21)"}, optional = true, description = """
      <p>In case of a successful password check, roles can be extracted from the "Access Accept" response.
      The roles are expected as comma-separated list in this attribute type. If not configured or no
      attribute of the expected type is present, no roles are extracted.</p>
      <p>The configured value can either be one of the predefined attribute types (name and ID) or
      an attribute ID (number > 0).</p>
      """)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private String rolesAttributeType;

  // Holds the field's own name, which the validator uses to read the configured value and to
  // attribute the error to this property.
  private static final String ROLES_ATTRIBUTE_TYPE_FIELD = "rolesAttributeType";

  // Kept as a name string; validateEncoding checks it and getEncoding resolves it to a Charset.
  @StringProperty(optional = true, defaultValue = "UTF-8",
                    suggestedValues = {"UTF-8", "ISO-8859-1", "ISO-8859-15"}, description =
        "The encoding for the RADIUS attributes in an authentication request. The encoding should be the same as "
            + "used on the RADIUS server.")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private String encoding;

  private static final String ENCODING_FIELD = "encoding";

  // Not a plugin property. It is derived from rolesAttributeType by setupRolesAttributeId and
  // stays null until that runs, including for instances made through the builder.
  @Getter private Optional<Long> rolesAttributeId;

  // Copies the given settings but leaves rolesAttributeId unset, so setupRolesAttributeId must run
  // before that getter is used.
  @Builder public RadiusPasswordRepositoryConfig(@Singular List<RadiusConnectionSettings> radiusServers, boolean logRadiusAttributes, String nasIdentifier, UsernameToPropagateProviderConfig usernameProvider, String rolesAttributeType, String encoding) {
    this.radiusServers = radiusServers;
    this.logRadiusAttributes = logRadiusAttributes;
    this.nasIdentifier = nasIdentifier;
    this.usernameProvider = usernameProvider;
    this.rolesAttributeType = rolesAttributeType;
    this.encoding = encoding;
  }

  // Delegates to the shared charset check for the encoding property, so getEncoding later receives
  // a name that this check has already passed.
  @ConfigurationValidator
  static void validateEncoding(PluginConfiguration config, ConfigurationEnvironment configEnv, ConfigurationContext context, Environment environment) throws ConfigurationException {
    CharsetValidator.validateCharsetProperty(ENCODING_FIELD, config, configEnv, context);
  }

  // Accepts blank (no role extraction), one of the five known names, or a positive integer. For
  // example, "Class (25)" passes via the map, "25" passes by parsing, and "0", "-3" and "abc"
  // fail.
  @ConfigurationValidator
  static void validateRolesAttributeType(PluginConfiguration config, ConfigurationEnvironment configEnv, ConfigurationContext context, Environment environment) throws ConfigurationException {
    String attributeType = StringPropertyValueReader.effectiveStringConfigValue(config, ROLES_ATTRIBUTE_TYPE_FIELD, configEnv, context);
    if (!StringUtils.isBlank(attributeType) && !KNOWN_ATTRIBUTE_TYPES.containsKey(attributeType)) {
      // not a known attribute name, so it must be an attribute ID > 0
      try {
        // A number too large for a long also throws NumberFormatException. That case, like zero or
        // a negative value, falls through to the error below.
        if (Long.parseLong(attributeType) > 0) {
          return;
        }
      } catch (NumberFormatException ignored) {
      }
      throw new PropertyConstraintViolationException(ROLES_ATTRIBUTE_TYPE_FIELD, config, configEnv, context,
          "The attribute type is not valid: it must either be one of the predefined attribute types "
              + "(name and ID) or an attribute ID (number > 0)");
    }
  }

  // Runs once after activation, when the value has already passed validation, so
  // parseAttributeType can call Long.parseLong without a guard.
  @AfterConfigActivation
  void setupRolesAttributeId() {
    rolesAttributeId = parseAttributeType(rolesAttributeType);
  }

  // Whitespace is trimmed and a blank result becomes empty; e.g. "  nas1 " yields "nas1", and "
  // " yields empty.
  public Optional<String> getNasIdentifier() {
    return Optional.ofNullable(StringUtils.trimToNull(nasIdentifier));
  }

  // Known names map to their IDs, e.g. "Filter-Id (11)" gives 11. Other non-blank text is parsed
  // as a number, e.g. "42" gives 42, and anything unparseable throws NumberFormatException.
  private static Optional<Long> parseAttributeType(String attributeType) {
    if (StringUtils.isBlank(attributeType)) {
      return Optional.empty();
    }
    if (KNOWN_ATTRIBUTE_TYPES.containsKey(attributeType)) {
      return Optional.of(KNOWN_ATTRIBUTE_TYPES.get(attributeType));
    } else {
      return Optional.of(Long.parseLong(attributeType));
    }
  }

  // Resolved on every call. Charset.forName throws for a null or unsupported name, so encoding
  // must hold a valid name. The property default is UTF-8, but an instance built without one holds
  // null.
  public Charset getEncoding() {
    return Charset.forName(encoding);
  }
}
