/*
 * Configures and builds the admin-side service that emails a user a link to continue a password
 * reset in a public self-service flow. The plugin properties an administrator sets land in the
 * fields below, and two static validators check the raw token validity and URL values by field
 * name. After activation the token validity text is parsed into a Duration. getService then hands
 * this object, a continuation-token repository over a jOOQ configuration derived from the
 * repository property, and a string resource provider to AdminappFlowPasswordReset, so the
 * duration must be parsed before the service reads it.
 */
package com.taldezo.iam.admin.application.configuration.password;

import com.taldezo.iam.admin.domain.service.password.AdminappFlowPasswordReset;
import com.taldezo.iam.admin.infrastructure.continuation.AdminappFlowContinuationTokenRepositoryImpl;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.application.configuration.continuation.FlowContinuationRepositoryConfig;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.core.application.configuration.password.AdminappPasswordResetConfig;
import com.taldezo.iam.core.domain.service.password.AdminappPasswordResetService;
import com.taldezo.iam.core.misc.impl.authen.ConfigStringResourceProvider;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig;
import com.taldezo.iam.flow.shared.application.configuration.continuation.ContinuationUrlValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationValidator;

import java.time.Duration;
import java.util.List;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Lombok makes every field private and adds getters for them, except the three fields marked
 * AccessLevel.NONE, which are used only inside this class; instances come either from the
 * no-argument constructor or from the builder.
 */
@Plugin(
    displayName = "Flow-based Password Reset",
    description =
        """
        Plugin to send a link to the user to perform a password reset in a public self-service flow of the Loginapp.
        The email link contains a token which will be resolved by the Loginapp. It allows to initialize the
        correct password reset flow without the user having to enter their username.
        """)
@Groups(
    openGroups = "Basic Settings",
    groupSequence = {"Basic Settings", "Advanced Settings"})
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
public final class AdminappFlowPasswordResetConfig implements AdminappPasswordResetConfig {

  @PluginProperty(
      displayName = "Target Flow ID",
      description =
          """
          Flow ID of the public self-service flow which will be used to continue the process.""",
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  FlowIdConfig targetFlowId;

  @StringProperty(
      displayName = "Password Reset URL",
      description =
          """
          Absolute URL that handles password reset links. The URL should contain the following variables
          that will be replaced when the link is generated:
          <ul>
          <li><code>${token}</code> - the random continuation token</li>
          <li><code>${flowId}</code> - the ID of the target flow to continue</li>
          <li><code>${language}</code> - the correspondence language of the user (optional)</li>
          </ul>
          When using the IAM Loginapp UI, this should be the page for selecting a public self-service flow:
          <tt>https://myhost.com/auth/ui/app/self-service/select/flow/${flowId}?lang=${language}&token=${token}</tt>
          """,
      exampleValues = {
        "https://myhost.com/auth/ui/app/self-service/select/flow/${flowId}?lang=${language}&token=${token}",
        "https://myhost.com/continue/flow/${flowId}?lang=${language}&token=${token}"
      },
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  String passwordResetUrl;

  // Must equal the name of the passwordResetUrl field, because the URL validator looks the value
  // up by this string; renaming the field without this constant breaks that lookup.
  private static final String PASSWORD_RESET_URL_FIELD = "passwordResetUrl";

  @PluginProperty(
      description =
          """
          Context-data field that contains the email address of the user to which the password reset email is sent.
          """,
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  StringContextDataItemNameConfig recipientAddress;

  @PluginProperty(displayName = "Email Service", description = "Email service for sending emails.", optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  EmailService emailService;

  @StringProperty(
      description =
          """
          Resource key to select the localized template to generate the subject line. The localized template can
          contain context-data values as variables (e.g. <tt>${town}</tt>).
          """,
      exampleValues = "flow-password-reset.email.subject",
      defaultValue = "flow-password-reset.email.subject",
      optional = true)
  @GroupProperty(groupIdentifier = "Basic Settings")
  String subjectResourceKey;

  @StringProperty(
      description =
          """
          Resource key to select the localized template to generate the email body. The localized template can
          use context-data values as variables (e.g. <tt>${town}</tt>). The template must contain the variable \
          "<tt>${LINK}</tt>"
          which will be replaced by the password reset URL.
          """,
      exampleValues = "flow-password-reset.email.body",
      defaultValue = "flow-password-reset.email.body",
      optional = true)
  @GroupProperty(groupIdentifier = "Basic Settings")
  String bodyResourceKey;

  // No getter is generated; its data source, query-logging flag and tenant id are read only by
  // jooqConfig.
  @PluginProperty(
      description =
          """
          Configures the repository to store flow continuation data, which will be restored to complete the process
          in the Loginapp.""",
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  @Getter(AccessLevel.NONE)
  FlowContinuationRepositoryConfig repository;

  // The raw text such as "2d 12h" is kept here without a getter, so callers read
  // tokenValidityDuration instead.
  @StringProperty(
      description =
          """
          Determines how long the generated token (and thus the link) is valid.
          <p>The duration must be specified in the format "2d 4h 10m 5s" (any part can be omitted).</p>
          """,
      exampleValues = {"10d", "8h", "2d 12h"},
      defaultValue = "24h",
      optional = true)
  @GroupProperty(groupIdentifier = "Basic Settings")
  @Getter(AccessLevel.NONE)
  String tokenValidity;

  // Must match the tokenValidity field name for the same reason as PASSWORD_RESET_URL_FIELD.
  private static final String TOKEN_VALIDITY_FIELD = "tokenValidity";

  @BooleanProperty(
      displayName = "Send As HTML",
      description =
          """
          <p>If enabled, the password reset email will be sent as an HTML mail. Otherwise it will be sent as plain text.</p>\
          <p><strong>Security Warning</strong>: If e-mails are sent as HTML, make sure to properly escape values \
          originating from untrusted sources (such as user input during self-registration). This can be achieved by \
          enabling the property 'Escape Values in HTML'. \
          """,
      defaultValue = "false",
      optional = true)
  @GroupProperty(groupIdentifier = "Basic Settings")
  boolean sendAsHtml;

  // Holds the display name of the sendAsHtml property, not its field name.
  private static final String SEND_AS_HTML_PROPERTY_NAME = "Send As HTML";

  @BooleanProperty(
      displayName = "Escape Values in HTML",
      description =
          """
          <p>HTML-escape all provided values if property Send As HTML is enabled.</p>\
          <p><strong>Security Warning</strong>: If e-mails are sent as HTML, make sure to properly escape values \
          originating from untrusted sources (such as user input during self-registration). This can be achieved by \
          enabling the property 'Escape Values in HTML'. \
          """,
      defaultValue = "true",
      optional = true)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  boolean escapeHtmlValues;

  // No getter; the value is only passed to ConfigStringResourceProvider when the service is built.
  @StringProperty(
      description =
          "Specifies the prefix of the file(s) containing the language dependent string resources.\n"
              + "Example: If the value of this property is <code>strings</code>,"
              + " the language dependent files must be\n"
              + "<code>strings_de.properties</code>, <code>strings_en.properties</code>, etc.\n",
      optional = true,
      defaultValue = "strings")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  @Getter(AccessLevel.NONE)
  String stringResourcesFile;

  // Not a plugin property: it stays null until parseTokenDuration assigns it, and Lombok still
  // generates a getter for it.
  Duration tokenValidityDuration;

  // Builder arguments left unset become null or false, so annotation defaults such as "24h" or
  // escapeHtmlValues true are not applied on this path, and tokenValidityDuration is not set here.
  @Builder
  public AdminappFlowPasswordResetConfig(
      FlowIdConfig targetFlowId,
      String passwordResetUrl,
      StringContextDataItemNameConfig recipientAddress,
      EmailService emailService,
      String subjectResourceKey,
      String bodyResourceKey,
      FlowContinuationRepositoryConfig repository,
      String tokenValidity,
      boolean sendAsHtml,
      boolean escapeHtmlValues,
      String stringResourcesFile) {
    this.targetFlowId = targetFlowId;
    this.passwordResetUrl = passwordResetUrl;
    this.recipientAddress = recipientAddress;
    this.emailService = emailService;
    this.subjectResourceKey = subjectResourceKey;
    this.bodyResourceKey = bodyResourceKey;
    this.repository = repository;
    this.tokenValidity = tokenValidity;
    this.sendAsHtml = sendAsHtml;
    this.escapeHtmlValues = escapeHtmlValues;
    this.stringResourcesFile = stringResourcesFile;
  }

  // Static, so it checks the submitted PluginConfiguration directly instead of fields of an
  // already filled instance.
  @ConfigurationValidator
  public static void validateTokenDuration(
      PluginConfiguration config,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      Environment validationEnvironment)
      throws ConfigurationException {
    // Passes the tokenValidity value, found through its field name, to the shared
    // DurationValidator together with the environment and context it reports against.
    DurationValidator.validateDurationFieldIfSet(config, TOKEN_VALIDITY_FIELD, env, context);
  }

  // Also static and keyed by field name, so it works on the submitted configuration before any
  // instance is filled.
  @ConfigurationValidator
  public static void validatePasswordResetUrl(
      PluginConfiguration config,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      Environment validationEnvironment)
      throws ConfigurationException {
    // Delegates the check of the password reset URL to the continuation URL validator used for
    // flow links, naming the field through PASSWORD_RESET_URL_FIELD.
    ContinuationUrlValidator.validateContinuationUrl(config, PASSWORD_RESET_URL_FIELD, env, context);
  }

  @AfterConfigActivation
  void parseTokenDuration() {
    // Turns the validated text into a Duration once, so later reads do not reparse it; following
    // the format in the property description, "2d 12h" stands for 2 × 24 + 12 = 60 hours.
    this.tokenValidityDuration = new DurationParser(tokenValidity).getDuration();
  }

  @Override
  public AdminappPasswordResetService getService() {
    // Each call builds a new service with a new repository and resource provider, and the service
    // receives this config object itself to read the remaining settings.
    return new AdminappFlowPasswordReset(
        this,
        new AdminappFlowContinuationTokenRepositoryImpl(jooqConfig()),
        new ConfigStringResourceProvider(stringResourcesFile));
  }

  // Builds the database configuration for the continuation-token repository from the repository
  // property, wrapping its tenant id with TenantId.tenantId.
  private com.taldezo.iam.database.infrastructure.JooqConfig jooqConfig() {
    // The sequence name is passed only when the data source type is ORACLE, and null for every
    // other type; for example, an Oracle source yields "flow_continuation_token_seq" and any other
    // source yields null. The empty list and the query-logging flag are passed through unchanged.
    return new com.taldezo.iam.database.infrastructure.JooqConfig(
        repository.getSqlDataSource(),
        repository.getSqlDataSource().getDbType(),
        repository.getSqlDataSource().getDbType() == com.taldezo.iam.database.infrastructure.DatabaseType.ORACLE
            ? "flow_continuation_token_seq"
            : null,
        List.of(),
        repository.isLogQueries(),
        TenantId.tenantId(repository.getTenantId()));
  }
}
