/*
 * Resolves an X.509 certificate for an email address by finding the one user whose configured
 * context data field exactly matches the address, then parsing that user's certificate field.
 * getCertificateForMail runs two steps in order: loadUser searches through the persister cast to
 * UserIterator and then loads the match by name, and retrieveCertificate reads the stored string
 * and parses it. Lookup and parse failures are reported as CertificateLoadingException. The static
 * validateConfig rejects a configured persister whose plugin class is not a UserIterator, which
 * the cast in getUserIterator relies on. Instances come from plugin configuration, the
 * three-argument constructor or the nested builder.
 */
package com.taldezo.iam.core.misc.impl.email;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.email.EmailCertificateProvider;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.mail.Address;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads certificates using a {@link UserPersister}. The context data field for the email address and context data field for the
 * certificate have to be specified. The user is identified by email address.
 */
@Plugin(description = "The Certificate Provider is used to load the certificate given an email address. "
		+ "The certificate can be stored either in PEM format or in a Base64-Encoding of the binary data.")
public class UserPersisterEmailCertificateProvider implements EmailCertificateProvider {

	private static final ELogger LOG = ELoggerFactory.getLogger(UserPersisterEmailCertificateProvider.class);

	/**
	 * The same instance serves two roles: as UserPersister for loading a user by name, and cast to
	 * UserIterator for the search by email.
	 */
	@PluginProperty(description = "The User Persister is used to load the certificate for the user given his or her email address. "
			+ "Both the context data field containing the email address and the field containing the certificate must be configured. "
			+ "The configured User Persister must also be a UserIterator (usually this is the case).", optional = false)
	private UserPersister userPersister;
	/**
	 * Must equal the name of the field above, because checkUserPersister uses it to read the
	 * effective property value and to name the property in violation messages.
	 */
	private static final String USER_PERSISTER_FIELD = "userPersister"; // name of property userPersister

	/**
	 * Its value is the only search field passed to the iterator, and the recipient's string form
	 * must match the stored value exactly.
	 */
	@StringProperty(description = "The name of the context data field containing the email address.", optional = false, exampleValues = "email")
	private String contextDataFieldContainingEmail;

	/**
	 * Key into the user's context data; the value found there must be a non-blank String for a
	 * certificate to be returned.
	 */
	@StringProperty(description = "The name of the context data field containing the certificate.", optional = false, exampleValues = "cert_x509_data")
	private String contextDataFieldContainingCertificate;

	/**
	 * Nothing is cached, so each call searches the persister and parses the certificate again.
	 */
	@Override
	public X509Certificate getCertificateForMail(final Address email) throws CertificateLoadingException {
		PersistentUser user = loadUser(email);

		return retrieveCertificate(user);
	}

	/**
	 * Exactly one match is required: zero matches and two or more matches both fail before any
	 * user is loaded. For example, if two users store the same address, userIds has size 2 and the
	 * "not unique" exception is thrown.
	 */
	private PersistentUser loadUser(Address recipient) throws CertificateLoadingException {
		try {
			// recipient.toString() is the full string form of the Address; for an InternetAddress
			// with a personal name, that form includes the name, which then must also match
			// exactly.
			final List<String> userIds = getUserIterator().getMatchingUserIds(new String[] { contextDataFieldContainingEmail },
					recipient.toString(), SearchStrategy.EXACT, false);

			if (userIds.isEmpty()) {
				LOG.debug("Cannot load recipient " + recipient + ": not found.");
				throw new CertificateLoadingException("Cannot load recipient: not found.");
			} else if (userIds.size() > 1) {
				LOG.debug("Cannot load recipient " + recipient + ": not unique.");
				throw new CertificateLoadingException("Cannot load recipient: not unique.");
			}
			// The size is exactly one at this point, so the first element is the only match.
			String username = userIds.getFirst();

			// The id returned by the search is used as the username for the by-name lookup.
			return getUserPersister().getPersistentUserByName(username);
		} catch (NotUniqueException e) {
			LOG.debug("Cannot load recipient " + recipient + ": not unique.", e);
			throw new CertificateLoadingException("Cannot load recipient: not unique.", e);
		} catch (NotFoundException e) {
			LOG.debug("Cannot load recipient " + recipient + ": not found.", e);
			throw new CertificateLoadingException("Cannot load recipient: not found.", e);
		} catch (PersisterException e) {
			LOG.debug("Cannot load recipient " + recipient + ": persister exception.", e);
			throw new CertificateLoadingException("Cannot load recipient: persister exception.", e);
		}
	}

	/**
	 * The type check comes first so that the cast below cannot throw ClassCastException. A null
	 * value passes that check and is then rejected by the blank check, as are empty and
	 * whitespace-only strings.
	 */
	private X509Certificate retrieveCertificate(PersistentUser user) throws CertificateLoadingException {
		final Object certObject = user.getContextData().get(getContextDataFieldContainingCertificate());
		if (certObject != null && !(certObject instanceof String)) {
			throw new CertificateLoadingException(
					"Invalid certificate for user " + user.getName() + "; expected String but type is " + certObject.getClass().getSimpleName());
		}
		final String certDataString = (String) certObject;

		if (StringUtils.isBlank(certDataString)) {
			throw new CertificateLoadingException("No certificate found for user " + user.getName() + ".");
		}

		try {
			// Only a CertificateException from parsing is wrapped here; other exceptions from
			// CertUtils propagate unchanged.
			return CertUtils.getCertificateFromString(certDataString);
		} catch (CertificateException e) {
			throw new CertificateLoadingException("cannot load certificate", e);
		}
	}

	private UserPersister getUserPersister() {
		return userPersister;
	}

	/**
	 * Unchecked cast that throws ClassCastException if the persister is not a UserIterator.
	 * validateConfig checks configured instances, but instances made by the constructor or the
	 * builder get no such check.
	 */
	private UserIterator getUserIterator() {
		return (UserIterator) userPersister;
	}

	private String getContextDataFieldContainingCertificate() {
		return contextDataFieldContainingCertificate;
	}

	/**
	 * Only the User Persister property is checked here; other constraints come from the property
	 * annotations.
	 */
	@ConfigurationValidator
	public static void validateConfig(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
			Environment validationEnvironment) throws ConfigurationException {
		checkUserPersister(config, env, context);
	}

	/**
	 * User Persister must also implement {@link UserIterator} to load users by email address.
	 */
	private static void checkUserPersister(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
			throws ConfigurationException {
		// Reads the userPersister property's effective configuration for the given environment and
		// context.
		final PluginConfiguration userPersisterConfig =
				PluginPropertyValueReader.effectivePluginPropertyValue(config, USER_PERSISTER_FIELD, env, context);
		if (userPersisterConfig == null) {
			return; // error raised by "mandatory" parameter check instead
		}
		Class<?> pluginClass;
		try {
			// A failure to resolve the class is reported as a constraint violation on the same
			// property, carrying the plugin class name and the cause's message.
			pluginClass = userPersisterConfig.getPluginClass();
		} catch (InitializeException e) {
			throw new PropertyConstraintViolationException(USER_PERSISTER_FIELD, config, env, context,
					"Error validating configuration for property 'User Persister' and plugin class " + userPersisterConfig.getPluginClassName()
							+ ": " + e.getMessage(),
					e);
		}
		// isAssignableFrom accepts UserIterator itself and any class implementing or extending it;
		// a null class is rejected the same way as a non-iterator class.
		if ((pluginClass == null) || !UserIterator.class.isAssignableFrom(pluginClass)) {
			throw new PropertyConstraintViolationException(USER_PERSISTER_FIELD, config, env, context,
					"user persister must also be UserIterator.");
		}
	}

	/**
	 * @return a builder for UserPersisterEmailCertificateProvider
	 */
	@SuppressFBWarnings(justification = "generated code")
	public static UserPersisterEmailCertificateProviderBuilder builder() {
		return new UserPersisterEmailCertificateProviderBuilder();
	}

	/**
	 * Leaves all three fields null; they must be set before the first getCertificateForMail call.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public UserPersisterEmailCertificateProvider() {
	}

	/**
	 * Stores the three values as given, with no null check and no UserIterator check.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public UserPersisterEmailCertificateProvider(UserPersister userPersister, String contextDataFieldContainingEmail,
			String contextDataFieldContainingCertificate) {
		this.userPersister = userPersister;
		this.contextDataFieldContainingEmail = contextDataFieldContainingEmail;
		this.contextDataFieldContainingCertificate = contextDataFieldContainingCertificate;
	}

	/**
	 * Collects the three values; each build call creates a new provider from the current values,
	 * so one builder can produce several instances.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public static class UserPersisterEmailCertificateProviderBuilder {

		@SuppressFBWarnings(justification = "generated code")
		private UserPersister userPersister;

		@SuppressFBWarnings(justification = "generated code")
		private String contextDataFieldContainingEmail;

		@SuppressFBWarnings(justification = "generated code")
		private String contextDataFieldContainingCertificate;

		@SuppressFBWarnings(justification = "generated code")
		UserPersisterEmailCertificateProviderBuilder() {
		}

		/**
		 * Sets userPersister, see {@link UserPersisterEmailCertificateProvider#userPersister}
		 *
		 * @return this builder
		 */
		@SuppressFBWarnings(justification = "generated code")
		public UserPersisterEmailCertificateProviderBuilder userPersister(UserPersister userPersister) {
			this.userPersister = userPersister;
			return this;
		}

		/**
		 * Sets contextDataFieldContainingEmail, see
		 * {@link UserPersisterEmailCertificateProvider#contextDataFieldContainingEmail}
		 *
		 * @return this builder
		 */
		@SuppressFBWarnings(justification = "generated code")
		public UserPersisterEmailCertificateProviderBuilder contextDataFieldContainingEmail(String contextDataFieldContainingEmail) {
			this.contextDataFieldContainingEmail = contextDataFieldContainingEmail;
			return this;
		}

		/**
		 * Sets contextDataFieldContainingCertificate, see
		 * {@link UserPersisterEmailCertificateProvider#contextDataFieldContainingCertificate}
		 *
		 * @return this builder
		 */
		@SuppressFBWarnings(justification = "generated code")
		public UserPersisterEmailCertificateProviderBuilder contextDataFieldContainingCertificate(String contextDataFieldContainingCertificate) {
			this.contextDataFieldContainingCertificate = contextDataFieldContainingCertificate;
			return this;
		}

		/**
		 * @return new instance of UserPersisterEmailCertificateProvider
		 */
		@SuppressFBWarnings(justification = "generated code")
		public UserPersisterEmailCertificateProvider build() {
			return new UserPersisterEmailCertificateProvider(userPersister, contextDataFieldContainingEmail,
					contextDataFieldContainingCertificate);
		}

		@SuppressFBWarnings(justification = "generated code")
		@Override
		public String toString() {
			return "UserPersisterEmailCertificateProvider.UserPersisterEmailCertificateProviderBuilder(userPersister="
					+ this.userPersister + ", contextDataFieldContainingEmail=" + this.contextDataFieldContainingEmail
					+ ", contextDataFieldContainingCertificate=" + this.contextDataFieldContainingCertificate + ")";
		}
	}
}
