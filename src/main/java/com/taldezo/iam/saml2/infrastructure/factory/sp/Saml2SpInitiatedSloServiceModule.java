/*
 * Wires SP-initiated single logout from three parts: the service, a federation-session cache kept
 * in the state repository, and a request-scoped logout-resume redirect service. It also supplies,
 * privately, the SP logout URI and the Pattern bound for logout resume URIs. Only the SLO service
 * interface is exposed, so the URI and Pattern bindings stay local.
 */
package com.taldezo.iam.saml2.infrastructure.factory.sp;

import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.openfedlib.saml2.state.Saml2DataMap;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.taldezo.iam.saml2.application.service.Saml2LogoutResumeRedirectService;
import com.taldezo.iam.saml2.application.service.sp.Saml2SpInitiatedSloService;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.infrastructure.Saml2CommonSpaUrls;
import com.taldezo.iam.saml2.infrastructure.service.Saml2LogoutResumeRedirectServiceImpl;
import com.taldezo.iam.saml2.infrastructure.service.sp.logout.Saml2SpInitiatedSloServiceImpl;
import com.taldezo.iam.saml2.infrastructure.sp.logout.Saml2SpInitiatedSloFederationSessionCache;
import com.taldezo.iam.saml2.infrastructure.sp.logout.Saml2SpInitiatedSloFederationSessionCacheImpl;
import com.taldezo.iam.saml2.infrastructure.state.FlowFederationSessionSerializer;
import com.taldezo.iam.saml2.infrastructure.state.StateStoreBackedSaml2DataMap;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.net.URI;
import java.util.regex.Pattern;

public final class Saml2SpInitiatedSloServiceModule extends PrivateModule {

	@Provides
	Saml2DataMap<FlowFederationSession> provideFlowFederationSessionDataMap(Provider<StateRepository> stateStore) {
		// The Provider defers resolving the state repository; sessions are stored with the flow
		// federation session serializer.
		return new StateStoreBackedSaml2DataMap<>(stateStore, "Saml2SpInitiatedSloId", new FlowFederationSessionSerializer());
	}

	@Provides
	Pattern provideUiLogoutResumeUriPattern(SamlConfig config, AbsoluteExternalViewUriFactory externalViewUriFactory) {
		// A configured custom pattern replaces the default, which is built only from the local
		// logout resume page.
		return config.getCustomLogoutResumeUriPattern()
				.orElse(allowLocalLogoutResumePattern(externalViewUriFactory));
	}

	@Provides
	URI provideSpLogoutUri(SamlConfig samlConfig) {
		// SamlConfig is injected directly here, not as an Optional; a custom SP logout URI
		// overrides the default UI logout URI.
		return samlConfig.getCustomSpLogoutUri().orElse(Saml2CommonSpaUrls.UI_LOGOUT_URI.uri());
	}

	private static Pattern allowLocalLogoutResumePattern(AbsoluteExternalViewUriFactory externalViewUriFactory) {
		// Pattern.quote makes the absolute URI match as literal text, so characters such as '.' or
		// '?' in it are not read as regex syntax.
		return Pattern.compile(Pattern.quote(
				externalViewUriFactory
						.createAbsoluteUri(Saml2CommonSpaUrls.UI_LOGOUT_RESUME_URI.uri())
						.toASCIIString()));
	}

	@Override
	protected void configure() {
		bind(Saml2SpInitiatedSloFederationSessionCache.class).to(Saml2SpInitiatedSloFederationSessionCacheImpl.class);
		bind(Saml2SpInitiatedSloService.class).to(Saml2SpInitiatedSloServiceImpl.class);
		// Only the resume redirect service is request-scoped; the cache and SLO service are
		// unscoped, so Guice creates a new instance for each injection.
		bind(Saml2LogoutResumeRedirectService.class).to(Saml2LogoutResumeRedirectServiceImpl.class).in(RequestScoped.class);
		expose(Saml2SpInitiatedSloService.class);
	}
}
