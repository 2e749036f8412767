package com.taldezo.iam.saml2.infrastructure.plugin;

import com.taldezo.iam.common.api.application.dependency.injection.LegacyPluginInjectorFactory;
import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.application.configuration.Saml2FlowIdpConfig;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.taldezo.iam.saml2.infrastructure.idp.Saml2IdpSpaUrls;
import com.taldezo.iam.saml2.infrastructure.util.Saml2LoginappConfigProvider;
import com.taldezo.iam.saml2.infrastructure.util.Saml2RequestThreadContext;
import com.sun.identity.common.SystemConfigurationException;
import com.sun.identity.common.SystemConfigurationUtil;
import com.sun.identity.shared.configuration.ISystemProperties;

import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * Determines the SAML2 Flow configuration properties.
 */
public final class FlowLoginappSystemPropertiesAdapter implements ISystemProperties {

  private static final ELogger LOG = ELoggerFactory.getLogger(FlowLoginappSystemPropertiesAdapter.class);

  /**
   * Not supported.
   *
   * @throws UnsupportedOperationException Always
   */
  @Override
  public void initializeProperties(Properties confProps) {
    // Configuration comes only from the per-request SAML config, so loading from properties is
    // refused.
    LOG.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "initializeProperties() not supported");
    throw new UnsupportedOperationException("initializeProperties() not supported");
  }

  /**
   * @return The server list as provided by {@link SystemConfigurationUtil#getServerList()}
   */
  @Override
  public List<String> getServerList() throws SystemConfigurationException {
    return SystemConfigurationUtil.getServerList();
  }

  /**
   * Not supported.
   *
   * @throws UnsupportedOperationException Always
   */
  @Override
  public void initializeProperties(String fileName, String componentName) {
    LOG.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "initializeProperties() not supported");
    throw new UnsupportedOperationException("initializeProperties() not supported");
  }

  /**
   * Replacement for property-file based configuration.
   * <br>Returns configuration parameters as string from the SAML federation config or {@link Saml2FlowIdpConfig},
   * based on the SAML config of the {@link Saml2RequestThreadContext}.
   *
   * @param propertyKey A key describing a parameter from a property-file of the traditional SAML library.
   *             <br>Mapped keys: <code>AUTH_URI</code>, <code>ERROR_URI</code> (also the library's error page URL), server port, protocol, host
   *             and deployment descriptor; all other keys are read from the SAML federation config.
   * @return The mapped parameter
   * @throws IllegalStateException If no valid SAML2 settings are available for the current request.
   */
  @Override
  public String get(String propertyKey) {
    // Read on each call from the configuration context bound to the current request thread.
    // Without a SAML config, every key throws IllegalStateException, including keys handled below.
    final Optional<SamlConfig> samlSettings = Saml2LoginappConfigProvider.getSamlConfig(Saml2RequestThreadContext.getConfigurationContext());
    if (samlSettings.isEmpty()) {
      throw new IllegalStateException(getClass().getSimpleName() + " can not be used without valid SAML2 settings");
    }
    if ("AUTH_URI".equals(propertyKey)) {
      final AbsoluteExternalViewUriFactory uriFactory = LegacyPluginInjectorFactory.getInjector().getInstance(AbsoluteExternalViewUriFactory.class);
      // A configured custom authentication URI wins. Otherwise the built-in UI auth URI is used,
      // even when there are no flow IdP settings.
      return toNullableAsciiString(uriFactory, samlSettings
          .flatMap(SamlConfig::getSamlFlowIdpSettings)
          .flatMap(Saml2FlowIdpConfig::getCustomAuthenticationUri)
          .or(() -> Optional.of(Saml2IdpSpaUrls.UI_AUTH_URI.uri())));
    } else if ("ERROR_URI".equals(propertyKey) || "com.sun.identity.saml.errorpage.url".equals(propertyKey)) {
      final AbsoluteExternalViewUriFactory uriFactory = LegacyPluginInjectorFactory.getInjector().getInstance(AbsoluteExternalViewUriFactory.class);
      // No fallback here. Returns null when the federation config has no error page URI.
      return toNullableAsciiString(uriFactory, samlSettings.map(samlConfig -> samlConfig.getSamlFederationConfig().getErrorPageUri()));
    }
    // Without flow IdP settings, the server keys fall back to port 0, https, localhost and an
    // empty context path.
    final Optional<Saml2FlowIdpConfig> idpConf = samlSettings.get().getSamlFlowIdpSettings();
    if ("com.iplanet.am.server.port".equals(propertyKey)) {
      // The port is always returned as a string, for example "0" when unset.
      return Integer.toString(idpConf.map(Saml2FlowIdpConfig::getPort).orElse(0));
    } else if ("com.iplanet.am.server.protocol".equals(propertyKey)) {
      return idpConf.map(Saml2FlowIdpConfig::getProtocol).orElse("https");
    } else if ("com.iplanet.am.server.host".equals(propertyKey)) {
      return idpConf.map(Saml2FlowIdpConfig::getHost).orElse("localhost");
    } else if ("com.iplanet.am.services.deploymentDescriptor".equals(propertyKey)) {
      return idpConf.map(Saml2FlowIdpConfig::getContextPath).orElse("");
    }
    // Any other key, including unknown ones, is delegated to the federation config.
    return samlSettings.get().getSamlFederationConfig().getProperty(propertyKey);
  }

  /**
   * An empty Optional becomes null. Otherwise the URI is made absolute, then rendered with
   * non-ASCII characters percent-escaped.
   */
  private String toNullableAsciiString(AbsoluteExternalViewUriFactory uriFactory, Optional<URI> uri) {
    return uri.map(uriFactory::createAbsoluteUri).map(URI::toASCIIString).orElse(null);
  }

  @Override
  public String getOrDefault(String key, String defaultValue) {
    final String value = get(key);
    return value != null ? value : defaultValue;
  }

  /**
   * Delegates to the library's own service URLs.
   */
  @Override
  public Collection getServiceAllURLs(String serviceName) throws SystemConfigurationException {
    return SystemConfigurationUtil.getServiceAllURLs(serviceName);
  }

  @Override
  public URL getServiceURL(String serviceName, String protocol, String hostname, int port, String uri)
      throws SystemConfigurationException {
    return SystemConfigurationUtil.getServiceURL(serviceName, protocol, hostname, port, uri);
  }
}
