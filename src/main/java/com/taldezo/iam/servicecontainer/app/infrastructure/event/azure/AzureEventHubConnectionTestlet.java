/*
 * Checks whether an Azure Event Hub connector configuration works. It reads plugin properties into
 * AzureMessageBrokerConnectorSettings, builds a client through AzureEventHubClientFactory and
 * turns a live connection test into a SUCCESSFUL or FAILED result. areRequiredPropertiesConfigured
 * validates the same properties beforehand, including the nested authentication plugin and the
 * proxy host and port pair. Client creation goes through a function so the test constructor can
 * inject a fixed client. The last client built or injected is kept in eventHubClient so close can
 * release it.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.event.azure;

import static com.taldezo.iam.plugin.api.testlet.Testlet.TestletResult.TestResult.FAILED;
import static com.taldezo.iam.plugin.api.testlet.Testlet.TestletResult.TestResult.SUCCESSFUL;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AmqpTransportType;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AzureAuthenticationSettings;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AzureAuthenticationSettings.CertificateAuthenticationSettings;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AzureAuthenticationSettings.ClientSecretAuthenticationSettings;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AzureCertificateAuthenticationConfig;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AzureClientSecretAuthenticationConfig;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AzureDefaultAuthenticationConfig;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AzureMessageBrokerConnectorSettings;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AzureProxySettings;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.ProxyAuthenticationType;
import com.taldezo.iam.servicecontainer.app.domain.service.event.EventHubClient;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.Optional;
import java.util.function.Function;

public final class AzureEventHubConnectionTestlet implements Testlet {
  private static final String TESTLET_TITLE = "Azure Event Hub Connection Testlet";

  /**
   * Maps the caller's configuration triple to a client; it is applied once per performTest call.
   */
  private final Function<TestletInput, EventHubClient> clientSupplier;
  /**
   * Empty until a client is built or injected; each build replaces the previous value, so close
   * reaches only the most recent client.
   */
  private Optional<EventHubClient> eventHubClient = Optional.empty();

  public AzureEventHubConnectionTestlet() {
    clientSupplier = defaultClientSupplier();
  }

  @VisibleForTesting
  AzureEventHubConnectionTestlet(EventHubClient client) {
    // The injected client is recorded up front so close reaches it even if performTest never runs;
    // the supplier ignores its input.
    eventHubClient = Optional.of(client);
    clientSupplier =
        (input) -> {
          return client;
        };
  }

  private Function<TestletInput, EventHubClient> defaultClientSupplier() {
    // Builds a fresh client on each call from the current configuration instead of caching one.
    return (input) -> {
      try {
        // Each property is resolved through its value reader against the given environment and
        // context, so the result can differ per environment.
        var settings =
            AzureMessageBrokerConnectorSettings.builder()
                .eventHubNamespace(
                    StringPropertyValueReader.effectiveStringConfigValue(
                        input.pc, "eventHubNamespace", input.env, input.ctx))
                .eventHubName(
                    StringPropertyValueReader.effectiveStringConfigValue(
                        input.pc, "eventHubName", input.env, input.ctx))
                .authentication(authenticationSettings(input.pc, input.env, input.ctx))
                .connectionString(
                    PasswordPropertyValueReader.effectivePasswordConfigValue(
                        input.pc, "connectionString", input.env, input.ctx))
                .transportType(
                    (AmqpTransportType)
                        EnumPropertyValueReader.effectiveConfigEnum(
                            input.pc, "transportType", input.env, input.ctx))
                .proxySettings(proxySettings(input.pc, input.env, input.ctx));

        // Factory errors, such as an unsupported authentication type, propagate out of the
        // supplier and are caught in performTest.
        var client = AzureEventHubClientFactory.eventHubClient(settings.build());
        this.eventHubClient = Optional.of(client);
        return client;
      } catch (InitializeException initializeException) {
        return null;
      }
    };
  }

  @Override
  public TestletResult performTest(
      PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
    // try-with-resources closes the client after the test; a null client is skipped at close, but
    // the testConnection call on it throws and is reported as FAILED.
    try (var client = clientSupplier.apply(new TestletInput(config, env, context))) {
      client.testConnection();
      return new TestletResult(
          SUCCESSFUL, TESTLET_TITLE, "Connection to Azure Event Hub succeeded.");
    } catch (Exception e) {
      // Any exception, not only a connection error, becomes a FAILED result, with its message
      // appended inside <p> tags so the result text is HTML.
      return new TestletResult(
          FAILED,
          TESTLET_TITLE,
          "Connection to Azure Event Hub failed." + "<p>" + e.getMessage() + "</p>");
    }
  }

  @Override
  public void close() {
    // With the default constructor nothing is recorded before the first performTest, so this is
    // then a no-op.
    eventHubClient.ifPresent(EventHubClient::close);
  }

  private static AzureProxySettings proxySettings(
      PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
      throws PropertyTypeMismatchException, PropertyConstraintViolationException {
    var host = StringPropertyValueReader.effectiveStringConfigValue(config, "proxyHost", env, context);
    // A missing proxyHost means no proxy at all: the port and login properties are not read, and
    // the factory then adds no proxy options.
    if (host == null) {
      return null;
    }

    return AzureProxySettings.builder()
        .host(host)
        .port(
            IntegerPropertyValueReader.effectiveIntegerConfigValue(
                config, "proxyPort", env, context))
        .authenticationType(
            (ProxyAuthenticationType)
                EnumPropertyValueReader.effectiveConfigEnum(
                    config, "proxyAuthenticationType", env, context))
        .user(
            StringPropertyValueReader.effectiveStringConfigValue(
                config, "proxyLoginUser", env, context))
        .password(
            PasswordPropertyValueReader.effectivePasswordConfigValue(
                config, "proxyLoginPassword", env, context))
        .build();
  }

  private static AzureAuthenticationSettings authenticationSettings(
      PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
      throws PropertyTypeMismatchException {
    // The authentication property holds a nested plugin configuration whose class selects the kind
    // of credential.
    var plugin =
        PluginPropertyValueReader.effectivePluginPropertyValue(
            config, "authentication", env, context);

    // Null when not configured; the factory then depends on a connection string.
    if (plugin == null) return null;

    try {
      var pluginClass = plugin.getPluginClass();

      if (pluginClass.equals(AzureDefaultAuthenticationConfig.class)) {
        return new AzureAuthenticationSettings.DefaultAuthenticationSettings();
      } else if (pluginClass.equals(AzureClientSecretAuthenticationConfig.class)) {
        return clientSecretAuthenticationSettings(env, context, plugin);
      } else if (pluginClass.equals(AzureCertificateAuthenticationConfig.class)) {
        return certificateAuthenticationSettings(env, context, plugin);
      } else {
        // An unrecognised plugin class also yields null, the same as a missing one.
        return null;
      }
    } catch (InitializeException e) {
      // A failure to resolve the plugin class is treated as no authentication.
      return null;
    }
  }

  private static ClientSecretAuthenticationSettings clientSecretAuthenticationSettings(
      ConfigurationEnvironment env, ConfigurationContext context, PluginConfiguration plugin)
      throws PropertyTypeMismatchException {
    return ClientSecretAuthenticationSettings.builder()
        .tenantId(
            StringPropertyValueReader.effectiveStringConfigValue(plugin, "tenantId", env, context))
        .clientId(
            StringPropertyValueReader.effectiveStringConfigValue(plugin, "clientId", env, context))
        .clientSecret(
            PasswordPropertyValueReader.effectivePasswordConfigValue(
                plugin, "clientSecret", env, context))
        .build();
  }

  private static CertificateAuthenticationSettings certificateAuthenticationSettings(
      ConfigurationEnvironment env, ConfigurationContext context, PluginConfiguration plugin)
      throws PropertyTypeMismatchException {
    return CertificateAuthenticationSettings.builder()
        .tenantId(
            StringPropertyValueReader.effectiveStringConfigValue(plugin, "tenantId", env, context))
        .clientId(
            StringPropertyValueReader.effectiveStringConfigValue(plugin, "clientId", env, context))
        .certificate(
            new File(
                FilePropertyValueReader.effectiveFilePropertyValue(
                    plugin, "keystore", env, context)))
        .password(
            PasswordPropertyValueReader.effectivePasswordConfigValue(
                plugin, "keystorePassword", env, context))
        .build();
  }

  @Override
  public boolean areRequiredPropertiesConfigured(
      PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
    try {
      // Namespace and hub name are mandatory; if either is missing, the check fails before
      // anything else is read.
      var eventHubNamespace =
          StringPropertyValueReader.effectiveStringConfigValue(
              config, "eventHubNamespace", env, context);
      var eventHubName =
          StringPropertyValueReader.effectiveStringConfigValue(
              config, "eventHubName", env, context);

      if (eventHubNamespace == null || eventHubName == null) {
        return false;
      }

      var authentication =
          PluginPropertyValueReader.effectivePluginPropertyValue(
              config, "authentication", env, context);

      var connectionString =
          PasswordPropertyValueReader.effectivePasswordConfigValue(
              config, "connectionString", env, context);

      // At least one way to authenticate is required: a connection string or an authentication
      // plugin.
      if (authentication == null && connectionString == null) {
        return false;
      }

      // A configured plugin must also have its own fields set, even when a connection string would
      // take precedence at build time.
      if (authentication != null
          && !areRequiredAuthenticationPropertiesConfigured(authentication, env, context)) {
        return false;
      }

      var proxyHost =
          StringPropertyValueReader.effectiveStringConfigValue(config, "proxyHost", env, context);
      var proxyPort =
          IntegerPropertyValueReader.effectiveIntegerConfigValue(config, "proxyPort", env, context);

      // Host and port must be given together or not at all: host with port passes, neither passes,
      // and host alone or port alone fails.
      return (proxyHost == null || proxyPort != null) && (proxyHost != null || proxyPort == null);
    } catch (PropertyConfigurationException e) {
      // Any property read or conversion error counts as not configured instead of propagating.
      return false;
    }
  }

  /**
   * Checks the fields each known authentication plugin needs; default authentication needs none.
   */
  private static boolean areRequiredAuthenticationPropertiesConfigured(
      PluginConfiguration plugin, ConfigurationEnvironment env, ConfigurationContext ctx) {
    try {
      var pluginClass = plugin.getPluginClass();

      if (pluginClass.equals(AzureDefaultAuthenticationConfig.class)) {
        return true;
      } else if (pluginClass.equals(AzureClientSecretAuthenticationConfig.class)) {
        return StringPropertyValueReader.effectiveStringConfigValue(plugin, "tenantId", env, ctx)
                != null
            && StringPropertyValueReader.effectiveStringConfigValue(plugin, "clientId", env, ctx)
                != null
            && PasswordPropertyValueReader.effectivePasswordConfigValue(
                    plugin, "clientSecret", env, ctx)
                != null;
      } else if (pluginClass.equals(AzureCertificateAuthenticationConfig.class)) {
        return StringPropertyValueReader.effectiveStringConfigValue(plugin, "tenantId", env, ctx)
                != null
            && StringPropertyValueReader.effectiveStringConfigValue(plugin, "clientId", env, ctx)
                != null
            && FilePropertyValueReader.effectiveFilePropertyValue(plugin, "keystore", env, ctx)
                != null
            && PasswordPropertyValueReader.effectivePasswordConfigValue(
                    plugin, "keystorePassword", env, ctx)
                != null;
      } else {
        // Unknown plugin classes pass this check, although authenticationSettings maps them to
        // null.
        return true;
      }
    } catch (InitializeException e) {
      // A plugin whose class cannot be resolved also passes this check.
      return true;
    }
  }

  @Override
  public String getRequiredPropertiesMissingMessage() {
    return "Please configure all mandatory properties.";
  }

  @Override
  public TestletType getType() {
    return TestletType.RESULT;
  }

  /**
   * Bundles the three performTest arguments so the client supplier can be a single-argument
   * Function.
   */
  private record TestletInput(
      PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext ctx) {}
}
