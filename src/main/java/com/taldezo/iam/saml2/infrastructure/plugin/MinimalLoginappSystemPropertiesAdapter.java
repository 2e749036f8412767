/*
 * Answers the few system properties the federation library needs when no SAML configuration is
 * present. It points the library's key, signature, encryption, debug and log plugins at this
 * package's implementations and gives placeholder server coordinates. Unknown keys yield null, and
 * getOrDefault turns null into the caller's default. initializeProperties always throws, and
 * server list and service URL lookups go straight to SystemConfigurationUtil.
 */
package com.taldezo.iam.saml2.infrastructure.plugin;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.application.configuration.SamlFederationConfig;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.sun.identity.common.SystemConfigurationException;
import com.sun.identity.common.SystemConfigurationUtil;
import com.sun.identity.shared.configuration.ISystemProperties;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Minimal version of LoginappSystemPropertiesAdapter. To be used with SAML off. Provides only a few basic settings instead of a full SAML
 * configuration.
 */
public final class MinimalLoginappSystemPropertiesAdapter implements ISystemProperties {

	private static final ELogger LOG = ELoggerFactory.getLogger(MinimalLoginappSystemPropertiesAdapter.class);

	@Override
	public String get(String key) {
		// Each comparison calls equals on the constant, so a null key falls through every check to
		// the final null return.
		if (SamlFederationConfig.FederationProperty.XMLSIG_KEYPROVIDER.getFederationPropertiesKey().equals(key)) {
			return SamlNoCertKeyProviderImpl.class.getName();
		}
		if ("com.sun.identity.saml2.xmlsig.SignatureProvider".equals(key)) {
			return SamlSignatureProvider.class.getName();
		}
		if ("com.sun.identity.saml2.xmlenc.EncryptionProvider".equals(key)) {
			return SamlEncryptionProvider.class.getName();
		}
		if ("com.sun.identity.util.debug.provider".equals(key)) {
			return DebugProviderImpl.class.getName();
		}
		if ("com.sun.identity.plugin.log.class".equals(key)) {
			return LoggerImpl.class.getName();
		}
		// Fixed placeholder server address: port "0", protocol https, host localhost.
		if ("com.iplanet.am.server.port".equals(key)) {
			return "0";
		}
		if ("com.iplanet.am.server.protocol".equals(key)) {
			return "https";
		}
		if ("com.iplanet.am.server.host".equals(key)) {
			return "localhost";
		}
		// Returns an empty string, not null, so getOrDefault gives "" for this key rather than the
		// caller's default.
		if ("com.iplanet.am.services.deploymentDescriptor".equals(key)) {
			return "";
		}
		LOG.debug("Saml Configuration not set; returning null for key " + key);
		return null;
	}

	@Override
	public void initializeProperties(Properties properties) {
		// we should never get here as the kernel classes should
		// not call initializeProperties() !
		LOG.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "initializeProperties() not supported");
		// Both initializeProperties overloads log and throw, so no property can be stored in this
		// adapter.
		throw new UnsupportedOperationException("initializeProperties() not supported");
	}

	@Override
	public List<String> getServerList() throws SystemConfigurationException {
		return SystemConfigurationUtil.getServerList();
	}

	@Override
	public void initializeProperties(String propertyName, String propertyValue) {
		// we should never get here as the kernel classes should
		// not call initializeProperties() !
		LOG.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "initializeProperties() not supported");
		throw new UnsupportedOperationException("initializeProperties() not supported");
	}


	@Override
	public String getOrDefault(String key, String defaultValue) {
		final String value = get(key);
		// Only null falls back to the default; an empty value from get is returned unchanged.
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
