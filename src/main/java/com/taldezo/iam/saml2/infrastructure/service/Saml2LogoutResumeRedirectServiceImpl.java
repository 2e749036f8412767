/*
 * Keeps the UI logout resume URI as a user-session attribute and runs the full logout cleanup. The
 * cleanup reads the stored URI, falling back to the configured default made absolute. It then
 * terminates the SAML federation session, the IAM sessions and the user session, in that order.
 * storeUiLogoutResumeUri must run before cleanup for the stored URI to be used. The nested record
 * defines how the attribute is merged, copied and turned into and out of a map.
 */
package com.taldezo.iam.saml2.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.saml2.application.service.Saml2LogoutResumeRedirectService;
import com.taldezo.iam.saml2.domain.service.Saml2FlowFederationSessionTerminationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.Optional;

public final class Saml2LogoutResumeRedirectServiceImpl implements Saml2LogoutResumeRedirectService {

	private static final ELogger LOG = ELoggerFactory.getLogger(Saml2LogoutResumeRedirectServiceImpl.class);

	private final Provider<Saml2FlowFederationSessionTerminationService> samlSessionTermination;
	private final Provider<SessionTerminationService> iamSessionTermination;
	private final Provider<URI> defaultUiLogoutUri;
	private final Provider<AbsoluteExternalViewUriFactory> externalUriFactory;
	private final Provider<UserSession> userSession;

	@Inject
	public Saml2LogoutResumeRedirectServiceImpl( //
			Provider<Saml2FlowFederationSessionTerminationService> samlSessionTermination,
			Provider<SessionTerminationService> iamSessionTermination, //
			Provider<URI> defaultUiLogoutUri, //
			Provider<AbsoluteExternalViewUriFactory> externalUriFactory, //
			Provider<UserSession> userSession) {
		this.samlSessionTermination = samlSessionTermination;
		this.iamSessionTermination = iamSessionTermination;
		this.defaultUiLogoutUri = defaultUiLogoutUri;
		this.externalUriFactory = externalUriFactory;
		this.userSession = userSession;
	}

	@Override
	public URI cleanupSessionsAndRedirectToUiLogoutResumeUri() {
		// The URI is read before cleanupSessions runs, because the last cleanup step terminates
		// the user session that holds the attribute.
		URI uri = getUiLogoutUriFromSession().orElseGet(() -> {
			LOG.info("No logout resume uri found in session. Session might have been already destroyed. Redirecting to default logout uri.");
			// The default logout URI is passed through the external view URI factory, so the
			// fallback is returned in absolute form.
			return externalUriFactory.get().createAbsoluteUri(defaultUiLogoutUri.get());
		});

		cleanupSessions();

		return uri;
	}

	@Override
	public Optional<URI> getUiLogoutUriFromSession() {
		// The lookup is by attribute class. An absent attribute yields an empty Optional rather
		// than an error.
		return userSession.get().findUserSessionAttribute(LogoutResumeUriAttribute.class).map(LogoutResumeUriAttribute::resumeUri);
	}

	@Override
	public void storeUiLogoutResumeUri(URI uiLogoutResumeUri) {
		// If the session merges an existing attribute through mergeWith, the newer URI replaces
		// the older one.
		userSession.get().addUserSessionAttribute(new LogoutResumeUriAttribute(uiLogoutResumeUri));
	}

	@Override
	public void cleanupSessions() {
		// With Saml2FlowFederationSessionTerminationServiceImpl, failures in this first step are
		// swallowed, so the IAM and user-session terminations still run.
		samlSessionTermination.get().terminateSession();
		iamSessionTermination.get().terminateSessions();
		userSession.get().terminate();
	}

	/**
	 * A session attribute holding one resume URI. Merging keeps the incoming value, and copying
	 * builds a new record around the same URI.
	 */
	public record LogoutResumeUriAttribute(URI resumeUri) implements UserSessionScopedFlowAttribute<LogoutResumeUriAttribute> {
		private static final String RESUME_URI_KEY = "uri";

		@Override
		public LogoutResumeUriAttribute mergeWith(LogoutResumeUriAttribute newAttribute) {
			return newAttribute;
		}

		@Override
		public LogoutResumeUriAttribute copyAttribute() {
			return new LogoutResumeUriAttribute(resumeUri);
		}

		/**
		 * Stores the URI under the "uri" key in its ASCII string form.
		 */
		public MapifiedValues mapify() {
			return MapifiedValuesBuilder.mapifiedValues()
					.put(RESUME_URI_KEY, resumeUri.toASCIIString())
					.build();
		}

		/**
		 * Reverses mapify by reading the "uri" entry and parsing it with URI.create.
		 */
		public static LogoutResumeUriAttribute demapify(MapifiedValues values) {
			return new LogoutResumeUriAttribute(values.simpleValue(RESUME_URI_KEY, URI::create));
		}
	}
}
