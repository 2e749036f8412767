/*
 * Wires IDP-initiated single logout. Only the start service is exposed; its federation session
 * cache, the logout-resume redirect service and the values they inject stay private to this
 * module. Federation sessions are stored through the state repository under the name
 * "Saml2IdpInitiatedSloId" with a dedicated serializer. The logout URI and the logout-resume URI
 * pattern come from the flow IDP config, with local UI URLs as fallbacks.
 */
package com.taldezo.iam.saml2.infrastructure.factory.idp;

import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.openfedlib.saml2.state.Saml2DataMap;
import com.taldezo.iam.saml2.application.configuration.Saml2FlowIdpConfig;
import com.taldezo.iam.saml2.application.service.Saml2LogoutResumeRedirectService;
import com.taldezo.iam.saml2.application.service.idp.Saml2IdpInitiatedStartSloService;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.infrastructure.Saml2CommonSpaUrls;
import com.taldezo.iam.saml2.infrastructure.idp.logout.Saml2IdpInitiatedSloFederationSessionCache;
import com.taldezo.iam.saml2.infrastructure.idp.logout.Saml2IdpInitiatedSloFederationSessionCacheImpl;
import com.taldezo.iam.saml2.infrastructure.service.Saml2LogoutResumeRedirectServiceImpl;
import com.taldezo.iam.saml2.infrastructure.service.idp.logout.Saml2IdpInitiatedStartSloServiceImpl;
import com.taldezo.iam.saml2.infrastructure.state.FlowFederationSessionSerializer;
import com.taldezo.iam.saml2.infrastructure.state.StateStoreBackedSaml2DataMap;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

import java.net.URI;
import java.util.regex.Pattern;

public final class Saml2IdpSloInitServiceModule extends PrivateModule {

	@Provides
	Saml2DataMap<FlowFederationSession> provideFlowFederationSessionDataMap(Provider<StateRepository> stateStore) {
		return new StateStoreBackedSaml2DataMap<>(stateStore, "Saml2IdpInitiatedSloId",
				new FlowFederationSessionSerializer());
	}

	@Provides
	Pattern provideUiLogoutResumeUriPattern(Saml2FlowIdpConfig config,
			AbsoluteExternalViewUriFactory externalViewUriFactory) {
		// orElse evaluates its argument eagerly, so the default local pattern is built and
		// compiled even when a custom pattern is configured.
		return config.getCustomLogoutResumeUriPattern()
				.orElse(allowLocalLogoutResumePattern(externalViewUriFactory));
	}

	@Provides
	URI provideLogoutUri(Saml2FlowIdpConfig config) {
		return config.getCustomLogoutUri().orElse(Saml2CommonSpaUrls.UI_LOGOUT_URI.uri());
	}

	/**
	 * Quotes the absolute resume URL so characters such as '.' or '?' match literally. The pattern
	 * therefore holds no wildcards, only that one literal URL.
	 */
	private static Pattern allowLocalLogoutResumePattern(AbsoluteExternalViewUriFactory externalViewUriFactory) {
		return Pattern.compile(Pattern.quote(
				externalViewUriFactory.createAbsoluteUri(Saml2CommonSpaUrls.UI_LOGOUT_RESUME_URI.uri())
						.toASCIIString()));
	}

	@Override
	protected void configure() {
		// These three bindings are unexposed, so only objects created by this module's injector
		// can receive them.
		bind(Saml2IdpInitiatedSloFederationSessionCache.class).to(Saml2IdpInitiatedSloFederationSessionCacheImpl.class);
		bind(Saml2IdpInitiatedStartSloService.class).to(Saml2IdpInitiatedStartSloServiceImpl.class);
		bind(Saml2LogoutResumeRedirectService.class).to(Saml2LogoutResumeRedirectServiceImpl.class);
		expose(Saml2IdpInitiatedStartSloService.class);
	}
}
