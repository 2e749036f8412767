package com.taldezo.iam.common.domain.model.certificate;

import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.impl.authen.certificate.CertificateContentExtractor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.security.cert.X509Certificate;
import java.util.Optional;

/**
 * Maps the configured provided-username attribute to a value read from a client certificate. An
 * empty result means extraction failed.
 */
public final class UserAttributeExtractorImpl implements UserAttributeExtractor {

	private static final ELogger LOG = ELoggerFactory.getLogger(UserAttributeExtractorImpl.class);

	private static final String ATTR_DN = "dn";
	private static final String ATTR_ALT_SUBJECT_NAME = "subjectAlternativeName";
	private static final String ATTR_CERTIFICATE = "certificate";

	private final Provider<ClientCertificateAuthenticationSettings> settings;

	@Inject
	public UserAttributeExtractorImpl(final Provider<ClientCertificateAuthenticationSettings> settings) {
		this.settings = settings;
	}

	@Override
	public Optional<ProvidedUsername> extractUserAttribute(final X509Certificate certificate) {
		// Settings are fetched from the provider on every call rather than held from construction.
		final String providedUsernameAttribute = settings.get().providedUsernameAttribute();
		try {
			// Keywords are matched ignoring case, so "DN" and "dn" pick the same branch.
			if (providedUsernameAttribute.equalsIgnoreCase(ATTR_DN)) {
				return Optional.of(extractSubjectDn(certificate));
			} else if (providedUsernameAttribute.equalsIgnoreCase(ATTR_CERTIFICATE)) {
				return Optional.of(extractEntireContent(certificate));
			} else if (providedUsernameAttribute.equalsIgnoreCase(ATTR_ALT_SUBJECT_NAME)) {
				return Optional.of(extractFirstAlternativeSubjectName(certificate));
			} else {
				// Any other name, such as CN or OU, is looked up as an attribute inside the
				// subject DN.
				return Optional.of(extractAttributeValueFromDn(certificate, providedUsernameAttribute));
			}
		} catch (final AuthenticatorException e) {
			// Only AuthenticatorException is caught. It is logged at info level and turned into an
			// empty result, while other exceptions propagate.
			LOG.info("Provided username extraction from certificate failed: "
					+ e.getMessage());
		}
		return Optional.empty();
	}

	private static ProvidedUsername extractSubjectDn(final X509Certificate certificate) throws AuthenticatorException {
		return ProvidedUsername.providedUsernameOf(CertificateContentExtractor.extractSubjectDn(certificate));
	}

	private static ProvidedUsername extractEntireContent(
			final X509Certificate certificate)
			throws AuthenticatorException {
		return ProvidedUsername.providedUsernameOf(CertificateContentExtractor.extractEntireContent(certificate));
	}

	/**
	 * Search for the first alternative subject name in the certificate.
	 *
	 * @param certificate
	 * 				The certificate from which the alternative subject names should be retrieved.
	 * @return The first alternative subject name as provided username.
	 */
	private static ProvidedUsername extractFirstAlternativeSubjectName(
			final X509Certificate certificate)
			throws AuthenticatorException {
		return ProvidedUsername.providedUsernameOf(CertificateContentExtractor.extractFirstAlternativeSubjectName(certificate, false));
	}

	/**
	 * Search the DN of the certificate to find the value of the given searchAttribute.
	 *
	 * @param certificate
	 *              The certificate which DN will be searched.
	 * @param searchAttribute
	 *              Attribute for which we want the DN value. Typically CN, O, OU, and so on.
	 * @return The value associated with the searchAttribute as provided username.
	 */
	private static ProvidedUsername extractAttributeValueFromDn(final X509Certificate certificate,
			final String searchAttribute)
			throws AuthenticatorException {
		return ProvidedUsername.providedUsernameOf(CertificateContentExtractor.extractAttributeValueFromDn(certificate,
				searchAttribute, false));
	}

}
