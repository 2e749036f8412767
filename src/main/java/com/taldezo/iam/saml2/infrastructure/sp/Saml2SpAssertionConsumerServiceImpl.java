/*
 * Turns an incoming SAML2 response into SSO data stored in the user session and returns the
 * absolute UI address where the flow continues. consumeAssertion has the federation library
 * process the response in the current request. It then looks up the SP flow configuration by the
 * assertion's SP entity ID and may switch the current locale from a configured assertion
 * attribute. It stores the metadata and attributes under a fresh continuation ID and builds a
 * continuation URI that carries that ID, plus the language when the locale was changed. Every
 * collaborator is a Provider, so each one is resolved at call time rather than at construction.
 */
package com.taldezo.iam.saml2.infrastructure.sp;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.domain.model.locale.LocalePreferences;
import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2FlowSpConfig;
import com.taldezo.iam.saml2.application.service.sp.Saml2SpAssertionConsumerService;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpAssertionAttributes;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpSsoAssertionData;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpSsoContinuationId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpSsoMetadata;
import com.taldezo.iam.saml2.domain.model.sp.step.Saml2SpSsoSessionAttribute;
import com.taldezo.iam.saml2.domain.service.Saml2FlowSpConfigService;
import com.taldezo.iam.saml2.infrastructure.service.sp.Saml2SpFederationLibrary;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Locale;
import java.util.Optional;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;

public final class Saml2SpAssertionConsumerServiceImpl implements Saml2SpAssertionConsumerService {

	private static final ELogger LOG = ELoggerFactory.getLogger(Saml2SpAssertionConsumerServiceImpl.class);

	private static final String SSO_CONTINUATION_ID_QUERY_PARAMETER_NAME = "continuationId";

	private static final String LANGUAGE_PARAMETER_NAME = "lang";

	private final Provider<UserSession> userSession;

	private final Provider<AbsoluteExternalViewUriFactory> externalViewUriFactory;

	private final Provider<Saml2SpFederationLibrary> library;

	private final Provider<URI> uiSsoContinueUri;

	private final Provider<LocalePreferences> localePreferences;

	private final Provider<CurrentLocale> currentLocale;

	private final Provider<Saml2FlowSpConfigService> spConfigService;

	@Inject
	Saml2SpAssertionConsumerServiceImpl(final Provider<UserSession> userSession,
			final Provider<AbsoluteExternalViewUriFactory> externalViewUriFactory,
			final Provider<Saml2SpFederationLibrary> library,
			final Provider<URI> uiSsoContinueUri,
			final Provider<LocalePreferences> localePreferences,
			final Provider<CurrentLocale> currentLocale,
			final Provider<Saml2FlowSpConfigService> spConfigService) {
		this.userSession = userSession;
		this.externalViewUriFactory = externalViewUriFactory;
		this.library = library;
		this.uiSsoContinueUri = uiSsoContinueUri;
		this.localePreferences = localePreferences;
		this.currentLocale = currentLocale;
		this.spConfigService = spConfigService;
	}

	@Override
	public URI consumeAssertion() {
		LOG.info("Received SAML2 Assertion or Artifact...");

		// The library reads the SAML response or artifact from the current HTTP request; its
		// failures reach this method as FailureException.
		final AssertionData assertionData = library.get().processAssertionFromSamlResponse();
		LOG.info("SAML2 Assertion processed.");

		final ProvidedUsername providedUsernameFromNameID = assertionData.getProvidedUsernameFromNameID();

		// An SP entity ID with no flow configuration aborts here, before the locale is touched or
		// anything is written to the session.
		final Saml2FlowSpConfig saml2FlowSpConfig = spConfigService.get()
				.findFlowSpConfig(assertionData.getSpEntityId())
				.orElseThrow(() -> new FailureException("SP Entity ID %s from assertion is not configured."
						.formatted(logSafeQuote(assertionData.getSpEntityId()))));

		// Runs before the URI is built because it may update the current locale; the result is
		// non-empty only when that update actually happened.
		final Optional<Locale> newLocale = resolveRequestedLocaleAndUpdateCurrentIfNecessary(assertionData,
				saml2FlowSpConfig);

		final Saml2SpSsoAssertionData data = new Saml2SpSsoAssertionData(
				new Saml2SpSsoMetadata(assertionData.getInResponseTo(), assertionData.getRelayState(),
						assertionData.getSpEntityId()), new Saml2SpAssertionAttributes(assertionData.getSpEntityId(),
						providedUsernameFromNameID, assertionData.getAttributes()));

		final Saml2SpSsoContinuationId continuationId = Saml2SpSsoContinuationId.newSsoContinuationId();

		// The same continuation ID goes into the returned URI, so the stored session attribute and
		// the continuation link share one key.
		userSession.get().addUserSessionAttribute(new Saml2SpSsoSessionAttribute(continuationId, data));

		return externalViewUriFactory.get().createAbsoluteUri(getContinuationUri(continuationId, newLocale));
	}

	/**
	 * Returns empty in four cases: no language attribute is configured, the attribute has no
	 * single value in the assertion, the value resolves to no supported locale, or it resolves to
	 * the current locale. Only otherwise is the current locale updated and the new one returned.
	 * Example: the configured attribute holds a value that resolves to German while the current
	 * locale is English; the current locale becomes German and German is returned.
	 */
	@Nonnull
	private Optional<Locale> resolveRequestedLocaleAndUpdateCurrentIfNecessary(
			final AssertionData assertionData, final Saml2FlowSpConfig saml2FlowSpConfig) {
		final Optional<String> configuredLanguageAttributeName = saml2FlowSpConfig.getAttributeToImportAsLanguage();
		// flatMap turns both "no attribute configured" and "attribute absent from the assertion"
		// into the same empty value.
		final Optional<String> requestedLanguage = configuredLanguageAttributeName.flatMap(
				languageAttributeName -> assertionData.getAttributes().getSingleValueAttribute(languageAttributeName));
		if (requestedLanguage.isEmpty()) {
			// Logs only when an attribute is configured but carries no value; an unconfigured
			// attribute stays silent.
			if (configuredLanguageAttributeName.isPresent()) {
				LOG.info("No attribute value present in assertion for configured language attribute %s."
						.formatted(logSafeQuote(configuredLanguageAttributeName.get())));
			}
			return Optional.empty();
		}
		final Optional<Locale> resolvedRequestedLocale =
				localePreferences.get().forLanguageWithoutDefault(requestedLanguage.get());
		if (resolvedRequestedLocale.isEmpty()) {
			LOG.info("Requested language %s from assertion is not supported. Keeping %s."
					.formatted(logSafeQuote(requestedLanguage.get()), logSafeQuote(currentLocale.get().get())));
			return Optional.empty();
		}
		// An equal locale skips the update, so no lang parameter is added to the continuation URI.
		if (resolvedRequestedLocale.get().equals(currentLocale.get().get())) {
			LOG.debug("Requested language %s from assertion resolves to current locale %s."
					.formatted(logSafeQuote(requestedLanguage.get()), logSafeQuote(currentLocale.get().get())));
			return Optional.empty();
		}
		currentLocale.get().update(resolvedRequestedLocale.get());
		return resolvedRequestedLocale;
	}

	/**
	 * Builds a URI that may be relative, since consumeAssertion makes it absolute through the view
	 * URI factory. Example: a continuation ID value abc and a German locale give the UI continue
	 * URI followed by ?continuationId=abc&lang=de.
	 */
	private URI getContinuationUri(final Saml2SpSsoContinuationId continuationId, final Optional<Locale> locale) {
		final UriBuilder uriBuilder = UriBuilder.fromUri(uiSsoContinueUri.get())
				.queryParam(SSO_CONTINUATION_ID_QUERY_PARAMETER_NAME, continuationId.value());
		locale.ifPresent(
				requestedLocale -> uriBuilder.queryParam(LANGUAGE_PARAMETER_NAME, requestedLocale.getLanguage()));
		return uriBuilder.build();
	}
}
