package com.taldezo.iam.saml2.infrastructure.plugin;

import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.taldezo.iam.saml2.infrastructure.util.Saml2LoginappConfigProvider;
import com.taldezo.iam.saml2.infrastructure.util.Saml2RequestThreadContext;
import com.sun.identity.shared.configuration.ISystemProperties;

import java.net.URL;
import java.util.Collection;
import java.util.Optional;
import java.util.Properties;

/**
 * Adapter class for loginapp system properties. The actual implementation of the properties is delegated to an internal implementation. The choice which implementation to use
 * depends on the SAML configuration present in the loginapp configuration context against which the loginapp system properties are requested by the Open AM libs.
 *
 */
public class LoginappSystemPropertiesAdapter implements ISystemProperties {

	/**
	 * One shared instance serves the SAML case, while the minimal adapter is created anew on each
	 * call.
	 */
	final private FlowLoginappSystemPropertiesAdapter flowSystemProperties = new FlowLoginappSystemPropertiesAdapter();

	@Override
	public void initializeProperties(Properties properties) {
		choose().initializeProperties(properties);
	}

	@Override
	public Collection<String> getServerList() throws Exception {
		return choose().getServerList();
	}

	@Override
	public void initializeProperties(String propertyName, String propertyValue) {
		choose().initializeProperties(propertyName, propertyValue);

	}

	@Override
	public String get(String key) {
		return choose().get(key);
	}

	/**
	 * Decided per call from the configuration context bound to the current request thread. The
	 * same adapter can therefore answer from either implementation, depending on whether a SAML
	 * configuration is present.
	 */
	private ISystemProperties choose() {
		Optional<SamlConfig> samlSettings = Saml2LoginappConfigProvider.getSamlConfig(Saml2RequestThreadContext.getConfigurationContext());
		if (samlSettings.isPresent()) {
			return flowSystemProperties;
		} else {
			return getMinimalSystemProperties();
		}
	}

	private ISystemProperties getMinimalSystemProperties() {
		return new MinimalLoginappSystemPropertiesAdapter();
	}

	@Override
	public String getOrDefault(String key, String defaultValue) {
		return choose().getOrDefault(key, defaultValue);
	}

	@Override
	public Collection getServiceAllURLs(String serviceName) throws Exception {
		return choose().getServiceAllURLs(serviceName);
	}

	@Override
	public URL getServiceURL(String serviceName, String protocol, String hostname, int port, String uri) throws Exception {
		return choose().getServiceURL(serviceName, protocol, hostname, port, uri);
	}
}
