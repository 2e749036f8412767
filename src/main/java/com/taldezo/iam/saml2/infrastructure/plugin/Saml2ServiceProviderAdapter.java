/*
 * Runs inside the library's SP-side SSO and logout processing. Before an AuthnRequest goes out, it
 * resolves the SamlConfig of the configuration context in Saml2RequestThreadContext and looks up
 * the flow SP configuration for the SP entity ID. It then appends that configuration's custom
 * extension string to the request. Last, it overwrites the request ID with a String found under
 * AUTHN_REQUEST_ID_ATTRIBUTE on the servlet request.
 */
package com.taldezo.iam.saml2.infrastructure.plugin;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2FlowSpConfig;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.infrastructure.service.Saml2FlowSpConfigServiceImpl;
import com.taldezo.iam.saml2.infrastructure.util.Saml2LoginappConfigProvider;
import com.taldezo.iam.saml2.infrastructure.util.Saml2RequestThreadContext;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.plugins.SAML2ServiceProviderAdapter;
import com.sun.identity.saml2.protocol.AuthnRequest;
import com.sun.identity.saml2.protocol.Extensions;
import com.sun.identity.saml2.protocol.LogoutRequest;
import com.sun.identity.saml2.protocol.LogoutResponse;
import com.sun.identity.saml2.protocol.Response;
import com.sun.identity.saml2.protocol.impl.ExtensionsImpl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Only preSingleSignOnRequest changes anything (custom extensions and the request ID); the other hooks do nothing.
 */
public final class Saml2ServiceProviderAdapter extends SAML2ServiceProviderAdapter {
	private static final ELogger LOG = ELoggerFactory.getLogger(Saml2ServiceProviderAdapter.class);
	/**
	 * Request attribute holding the ID to give the AuthnRequest of an SP-initiated SSO.
	 */
	public static final String AUTHN_REQUEST_ID_ATTRIBUTE = Saml2ServiceProviderAdapter.class.getName() + ".authnRequestId";

	@Override
	public void initialize(Map initParams) {
		// nothing to initialize
	}

	@Override
	public void postSingleLogoutSuccess(String spEntityId, String realm, HttpServletRequest request,
										HttpServletResponse response, String userID, LogoutRequest logoutRequest, LogoutResponse logoutResponse, String binding) {
		// no op
	}

	/**
	 * Returns false for every failure and takes no other action.
	 */
	@Override
	public boolean postSingleSignOnFailure(String spEntityId, String realm, HttpServletRequest request,
										   HttpServletResponse response, AuthnRequest authnRequest, Response ssoResponse, String profile, int failureCode) {
		return false;
	}

	/**
	 * Returns false for every success and leaves the response untouched.
	 */
	@Override
	public boolean postSingleSignOnSuccess(String spEntityId, String realm, HttpServletRequest request,
										   HttpServletResponse response, PrintWriter out, Object session, AuthnRequest authnRequest, Response ssoResponse, String profile,
										   boolean isFederation) {
		return false;
	}

	@Override
	public void preSingleLogoutProcess(String spEntityId, String realm, HttpServletRequest request,
									   HttpServletResponse response, String userID, LogoutRequest logoutRequest, LogoutResponse logoutResponse, String binding) {
		// no op. We don't need to read cookie or url parameter at this stage in the SLO process
	}

	@Override
	public void preSingleSignOnProcess(String spEntityId, String realm, HttpServletRequest request,
									   HttpServletResponse response, AuthnRequest authnRequest, Response ssoResponse, String profile) {
	}

	/**
	 * Extensions are added before the ID is set. The ID step uses the attribute only when it is a
	 * String, so a missing or non-String value keeps the ID the request already had.
	 */
	@Override
	public void preSingleSignOnRequest(String spEntityId, String idpEntityID, String realm, HttpServletRequest request,
									   HttpServletResponse response, AuthnRequest authnRequest) throws SAML2Exception {

		ConfigurationContext context = Saml2RequestThreadContext.getConfigurationContext();
		addCustomExtensionsToAuthnRequest(spEntityId, authnRequest, context);
		if (request.getAttribute(AUTHN_REQUEST_ID_ATTRIBUTE) instanceof String requestId) {
			authnRequest.setID(requestId);
		}
	}

	/**
	 * The optional chain is empty, and the request stays untouched, when the context has no
	 * SamlConfig, no flow SP config matches the entity ID, that config has no custom extensions,
	 * or the value is blank.
	 */
	private static void addCustomExtensionsToAuthnRequest(String spEntityId, AuthnRequest authnRequest,
														  ConfigurationContext context) throws SAML2Exception {
		Optional<SamlConfig> samlConfig = Saml2LoginappConfigProvider.getSamlConfig(context);
		// A new config service is built on each call around the already resolved optional, so it
		// sees the config of this request's context.
		Optional<String> configuredExtensions = new Saml2FlowSpConfigServiceImpl(() -> samlConfig)
				.findFlowSpConfig(Saml2SpEntityId.spEntityId(spEntityId))
				.flatMap(Saml2FlowSpConfig::getCustomAuthnRequestExtensions)
				.filter(StringUtils::isNotBlank);
		if (configuredExtensions.isPresent()) {
			LOG.debug("adding custom extensions to AuthnRequest");
			// Existing extensions and their entries are kept; null holders are replaced by new
			// empty ones.
			Extensions extensions = authnRequest.getExtensions();
			if (extensions == null) {
				extensions = new ExtensionsImpl();
			}
			List<String> extValues = extensions.getAny();
			if (extValues == null) {
				extValues = new ArrayList<>();
			}
			// The whole configured string is added as a single entry after any existing ones; for
			// example, existing [E1] becomes [E1, configured].
			extValues.add(configuredExtensions.get());
			// Setting the list and extensions back attaches any holder created above; without it,
			// a new list or Extensions object would never reach the request.
			extensions.setAny(extValues);
			authnRequest.setExtensions(extensions);
		}
	}

}
