/*
 * Implements an email sending plugin over SMTP that can sign and encrypt mail with S/MIME. Before
 * activation, the static validateConfig checks the raw plugin configuration: the from-address, the
 * keystore (only when validating in the current VM), the encryption provider and the charset. Once
 * properties are injected, afterConfigActivation parses the from-address, loads the signing key
 * and chain from a JKS keystore when signing is on, and wires a MimeMessageExtractor into an
 * EmailSender wrapped by an EmailFailoverSender over the configured servers. sendEmail only wraps
 * its arguments in an IamMail and hands it to that sender, so activation must finish before any
 * mail is sent.
 */
package com.taldezo.iam.core.misc.impl.email;

import static com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader.effectiveBooleanPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader.effectiveFilePropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;

import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.core.misc.email.EmailCertificateProvider;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;

@Plugin(displayName = "SMTP Email Service", description = "Email sending service supporting SMIME signed and encrypted emails.")
@Groups(groupSequence = {
        "SMTP Settings",
        "Content Settings",
        "Signature Settings",
        "Advanced Settings",
}, openGroups = {
        "SMTP Settings"
})
@NoArgsConstructor
public class SmtpEmailService implements EmailService {

	// Group identifier constants shared by the @Groups sequence and every @GroupProperty; changing
	// one string moves the properties that use it into a different group.
	protected static final String SMTP_SETTINGS = "SMTP Settings";
	protected static final String CONTENT_SETTINGS = "Content Settings";
	protected static final String SIGNATURE_SETTINGS = "Signature Settings";
	protected static final String ENCRYPTION_SETTINGS = "Encryption Settings";
	protected static final String ADVANCED_SETTINGS = "Advanced Settings";

	// At least one server is required; the list is passed in its configured order to
	// EmailFailoverSender during activation.
	@PluginListProperty(optional = false, minElements = 1, description = "List of servers that can be used to send an email.<br/>" +
			"An email is generally sent using the last known working server. Initially, the first server in the list is used. If a server fails, an automatic failover to the next server is triggered. If the end of the list is reached, a rollover to the beginning of the list occurs. The failover process is repeated until all servers have been tried at most once.")
	@GroupProperty(groupIdentifier = SMTP_SETTINGS)
	private List<SmtpServerConfig> emailServers;

	// Checked twice: by checkFromAddress during validation and again in afterConfigActivation,
	// where it is parsed into the InternetAddress used as sender.
	@StringProperty(optional = false, description = "The from-address of the email being sent when handling an event.",
			exampleValues = { "airlock@yourcompany.com", "authserver@intranet.net" })
	@GroupProperty(groupIdentifier = SMTP_SETTINGS)
	private String fromAddress;
	// Property-name constants like this one are the keys passed to the value readers and to
	// PropertyConstraintViolationException, so each must equal the Java field name it refers to.
	private static final String FROM_ADDRESS_FIELD = "fromAddress";


	// Passed unchanged to MimeMessageExtractor; null leaves the encoding choice to the extractor.
	@StringProperty(optional = true, description = "The Content-Transfer-Encoding for emails being sent. If none is set, the default algorithm to detect it automatically will be applied. ", suggestedValues = {
		"base64",
		"quoted-printable",
		"7bit",
		"8bit",
		"binary",
		"uuencode"
	})
	@GroupProperty(groupIdentifier = CONTENT_SETTINGS)
	private String contentTransferEncoding;


	// Validated by CharsetValidator and turned into a Charset with Charset.forName during
	// activation.
	@StringProperty(
			optional = true,
			description = "The character set used for the mail body.",
            allowedValues = {"UTF-8", "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII", "ISO-8859-15"},
			defaultValue = "UTF-8"
	)
	@GroupProperty(groupIdentifier = CONTENT_SETTINGS)
	private String contentCharset;
	private static final String CONTENT_CHARSET_FIELD = "contentCharset";

	// When true, activation calls initSmimeSign; when false, the signer chain and key are cleared
	// to null.
	@BooleanProperty(optional = true, description = "If set to <code>TRUE</code>, " +
			"sign the emails using SMIME.", defaultValue = "false")
	@GroupProperty(groupIdentifier = SIGNATURE_SETTINGS)
	private boolean enableSmimeSign;
	private static final String ENABLE_SMIME_SIGN_FIELD = "enableSmimeSign";

	// Opened as a JKS keystore both in checkCertificateAndPrivateKey and in initSmimeSign.
	@FileProperty(optional = true, exampleValues = { "mykeystore.jks", "~/.keystore" }, assureExistence = true, isFile = true, assureReadable = true, description = ""
			+ "The file name of the Java keystore used for SMIME operations. It must contain the private key and a certificate. This is only used if the SMIME is used.<br/>"
			+ "<i>Note:</i> If the keystore file name is relative, it is loaded relative to the current directory of the JVM process.")
	@GroupProperty(groupIdentifier = SIGNATURE_SETTINGS)
	private File keystoreFile;
	private static final String KEYSTORE_FILE_FIELD = "keystoreFile";

	// May be null; a null password is passed to KeyStore.load as a null char array.
	@StringProperty(optional = true, isSensitive = true, description = "The "
			+ "password used to read the keystore. This is only used if SMIME is used.<br/>")
	@GroupProperty(groupIdentifier = SIGNATURE_SETTINGS)
	private String keystorePassword;
	private static final String KEYSTORE_PASSWORD_FIELD = "keystorePassword";

	// The validator rejects a blank alias whenever signing is enabled; initSmimeSign passes the
	// value as-is to KeyStore.getCertificateChain and KeyStore.getKey.
	@StringProperty(optional = true, exampleValues = { "signingKey", "mykey" }, description = "The "
			+ "keystore alias of the private key used for SMIME signing. If the alias is not set, the first matching key is selected.")
	@GroupProperty(groupIdentifier = SIGNATURE_SETTINGS)
	private String keyAlias;
	private static final String KEY_ALIAS_FIELD = "keyAlias";

	// May be null; it is then passed to KeyStore.getKey as a null char array.
	@StringProperty(optional = true, isSensitive = true, description = "The "
			+ "password needed to access the private key used for SMIME signing.")
	@GroupProperty(groupIdentifier = SIGNATURE_SETTINGS)
	private String keyPassword;
	private static final String KEY_PASSWORD_FIELD = "keyPassword";

	// When true, emailCertificateProvider must be set, which both checkEncryption and
	// afterConfigActivation enforce.
	@BooleanProperty(optional = true, description = "If set to <code>TRUE</code>, " +
			"emails are sent encrypted using SMIME.", defaultValue = "false")
	@GroupProperty(groupIdentifier = ENCRYPTION_SETTINGS)
	private boolean enableSmimeEncryption;
	private static final String ENABLE_SMIME_ENCRYPTION_FIELD = "enableSmimeEncryption";

	// Passed unchanged to MimeMessageExtractor.
	@StringProperty(optional = true, description = "The error message to be sent to those recipients that do not have a certificate, i.e., that can not decrypt the "
			+ "encrypted message.<p> Only needed when encryption is enabled.</p>")
	@GroupProperty(groupIdentifier = ENCRYPTION_SETTINGS)
	private String encryptionErrorMessage;

	// Translated to a CMS algorithm identifier by getEncryptionAlgorithm; any value not in that
	// method's list, including null, becomes AES256_CBC.
	@StringProperty(optional = true, allowedValues = {"DES_EDE3_CBC",
		"RC2_CBC",
		"IDEA_CBC",
		"CAST5_CBC",
		"AES128_CBC",
		"AES192_CBC",
		"AES256_CBC",
		"CAMELLIA128_CBC",
		"CAMELLIA192_CBC",
		"CAMELLIA256_CBC",
		"SEED_CBC",
	    "DES_EDE3_WRAP",
	    "AES128_WRAP",
	    "AES256_WRAP",
	    "CAMELLIA128_WRAP",
	    "CAMELLIA192_WRAP",
	    "CAMELLIA256_WRAP",
	    "SEED_WRAP",
	    "ECDH_SHA1KDF"}, defaultValue = "AES256_CBC", description = "The encryption algorithm as provided by org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator.<p> Only needed when encryption is enabled.</p>")
	@GroupProperty(groupIdentifier = ENCRYPTION_SETTINGS)
	private String encryptionAlgorithm;


	// Needed only when encryption is enabled; it is passed to the extractor even when encryption
	// is off.
	@PluginProperty(optional = true, description = "The Certificate Provider is used to load the certificate given an email address.<p> Only needed when encryption is enabled.</p>")
	@GroupProperty(groupIdentifier = ENCRYPTION_SETTINGS)
	private EmailCertificateProvider emailCertificateProvider;
	private static final String EMAIL_CERTIFICATE_PROVIDER_FIELD = "emailCertificateProvider";

	// Patterns are compiled case-insensitive and passed to the extractor.
	@RegexListProperty(optional = true,
			description = "A list of regular expressions to only send emails to certain recipients. If this property is not set, all emails will be sent. If at least one regular expression is defined, only emails matching one of the regular expressions will be sent.",
			exampleElements = ".*@example.com", caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE)
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
	private List<Pattern> recipientWhitelist;

	// Filled by initSmimeSign, null when signing is disabled; it is derived state and not a
	// configuration property.
	@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
	private X509Certificate[] signerCertificateChain;
	@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
	private PrivateKey signerPrivateKey;
	// Created in afterConfigActivation; sendEmail dereferences it, so it stays null until
	// activation has run.
	@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
	private EmailFailoverSender sender;

	// Lombok builder; @Singular makes the builder offer a one-at-a-time emailServer adder next to
	// the list setter. Only configuration fields are set here: the signer fields and sender stay
	// null until afterConfigActivation is called.
	@Builder
	public SmtpEmailService(@Singular List<SmtpServerConfig> emailServers, String fromAddress, String contentTransferEncoding,
			String contentCharset, boolean enableSmimeSign, File keystoreFile, String keystorePassword, String keyAlias,
			String keyPassword, boolean enableSmimeEncryption, String encryptionErrorMessage,
			String encryptionAlgorithm, EmailCertificateProvider emailCertificateProvider,
			List<Pattern> recipientWhitelist) {
		// Values are stored without any checks; validation and parsing happen later in
		// afterConfigActivation.
		this.emailServers = emailServers;
		this.fromAddress = fromAddress;
		this.contentTransferEncoding = contentTransferEncoding;
		this.contentCharset = contentCharset;
		this.enableSmimeSign = enableSmimeSign;
		this.keystoreFile = keystoreFile;
		this.keystorePassword = keystorePassword;
		this.keyAlias = keyAlias;
		this.keyPassword = keyPassword;
		this.enableSmimeEncryption = enableSmimeEncryption;
		this.encryptionErrorMessage = encryptionErrorMessage;
		this.encryptionAlgorithm = encryptionAlgorithm;
		this.emailCertificateProvider = emailCertificateProvider;
		this.recipientWhitelist = recipientWhitelist;
	}

	@Override
	public void sendEmail(List<InternetAddress> toAddresses, List<InternetAddress> ccAddresses, List<InternetAddress> bccAddresses, String subject, String messageText, boolean htmlBody) throws EmailServiceException {
		// A null attachment means the mail is sent without an attachment.
		sendEmail(toAddresses, ccAddresses, bccAddresses, subject, messageText, htmlBody, null);
	}

	public void sendEmail(List<InternetAddress> toAddresses, List<InternetAddress> ccAddresses, List<InternetAddress> bccAddresses, String subject, String messageText, boolean htmlBody, File attachmentFile) {
		// Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
		// "", but a whitespace-only body passes; recipients and subject are not checked here.
		Validate.notEmpty(messageText);
		IamMail mail = new IamMail(toAddresses, ccAddresses, bccAddresses, subject, messageText, htmlBody, attachmentFile);
		// Server selection and failover are left entirely to the sender.
		sender.sendMail(mail);
	}

	@ConfigurationValidator(localOnly = true)
	public static void validateConfig(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws ConfigurationException {

		// Checks run in a fixed order and the first failure throws, so later checks do not run;
		// for example, a bad from-address hides keystore problems.
		checkFromAddress(config, env, context);

		// The keystore is opened from the local filesystem, so this check runs only when valEnv is
		// CURRENT_VM and is skipped in other environments.
		if (valEnv == Environment.CURRENT_VM) {
			checkCertificateAndPrivateKey(config, env, context);
		}

		checkEncryption(config, env, context);

		// Delegated check that contentCharset names a usable charset.
		CharsetValidator.validateCharsetProperty(CONTENT_CHARSET_FIELD, config, env, context);
	}

	@AfterConfigActivation
	void afterConfigActivation() throws InitializeException {
		// check email address syntax
		InternetAddress fromAddressObject;
		try {
			// Parsed again at activation because the runtime builds messages from this object, not
			// from the validated string.
			fromAddressObject = new InternetAddress(fromAddress);
		} catch (AddressException e) {
			throw new InitializeException("invalid from-address in configuration property \"" +
					FROM_ADDRESS_FIELD + "\": \"" + fromAddress + "\"", e);
		}

		// init smime signing.
		if (enableSmimeSign) {
			// Sets both signerCertificateChain and signerPrivateKey, or throws
			// InitializeException.
			initSmimeSign();
		} else {
			// Explicitly nulled so the extractor gets no chain or key when signing is off, even if
			// earlier values remain in these fields.
			signerCertificateChain = null;
			signerPrivateKey = null;
		}

		// Enforced here as well as in checkEncryption, so an instance created through the builder
		// with encryption on and no provider fails at activation.
		if (enableSmimeEncryption && emailCertificateProvider == null) {
			throw new InitializeException("If encryption is enabled an email certificate provider must be configured.");
		}

		// Charset.forName throws IllegalArgumentException when contentCharset is null, so an
		// instance built without a charset fails here; the plugin's defaultValue of UTF-8 fills in
		// the value for configured instances.
		MimeMessageExtractor mimeMessageExtractor = MimeMessageExtractor.builder()
			.contentCharset(Charset.forName(contentCharset))
			.contentTransferEncoding(contentTransferEncoding)
			.fromAddressObject(fromAddressObject)
			.signerCertificateChain(signerCertificateChain)
			.signerPrivateKey(signerPrivateKey)
			.enableSmimeSign(enableSmimeSign)
			.emailCertificateProvider(emailCertificateProvider)
			.encryptionAlgorithm(getEncryptionAlgorithm())
			.enableSmimeEncryption(enableSmimeEncryption)
			.encryptionErrorMessage(encryptionErrorMessage)
			.recipientWhitelist(recipientWhitelist)
			.build();
		// EmailSender builds and sends through the extractor; the failover wrapper decides which
		// server from emailServers to use.
		EmailSender internalSender = new EmailSender(mimeMessageExtractor);
		sender = new EmailFailoverSender(internalSender, emailServers);
	}

	/**
	 * Checks from the keystores that the private key alias exists and that its certificate exists too.
	 *
	 * @param config Plugin configuration.
	 * @param env Configuration environment.
	 * @param context Validation context.
	 * @throws ConfigurationException Thrown in case the certificate or the private key are not valid.
	 */
	private static void checkCertificateAndPrivateKey(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {

		// The effective value is resolved against env and context, so it reflects the
		// configuration being validated, not the fields of any live instance.
		Boolean enableSmimeSign = effectiveBooleanPropertyValue(config, ENABLE_SMIME_SIGN_FIELD, env, context);
		if (enableSmimeSign) {
			String keystoreFile = effectiveFilePropertyValue(config, KEYSTORE_FILE_FIELD, env, context);
			// A blank path is rejected before any file access, so the error names the empty value
			// rather than an IO failure.
			if (StringUtils.isBlank(keystoreFile)) {
				throw new PropertyConstraintViolationException(KEYSTORE_FILE_FIELD, config, env, context, "keystore path is empty: \"" + keystoreFile + "\"");
			}

			String keyAlias = effectiveStringConfigValue(config, KEY_ALIAS_FIELD, env, context);
			// Stricter than runtime loading: an alias is required here whenever signing is
			// enabled.
			if (StringUtils.isBlank(keyAlias)) {
				throw new PropertyConstraintViolationException(KEY_ALIAS_FIELD, config, env, context, "key alias is empty: \"" + keyAlias + "\"");
			}

			// Try-with-resources closes the stream on every exit, including the constraint
			// violations thrown inside.
			try (InputStream in = Files.newInputStream(Paths.get(keystoreFile))) {
				KeyStore ks = KeyStore.getInstance("JKS");
				String keyStorePassword = PasswordPropertyValueReader.effectivePasswordConfigValue(config, KEYSTORE_PASSWORD_FIELD, env, context);
				// KeyStore.load accepts a null password and then skips the integrity check; a
				// wrong non-null password makes load throw IOException, which is reported under
				// the keystore field.
				ks.load(in, keyStorePassword != null ? keyStorePassword.toCharArray() : null);
				// getCertificateChain returns null when the alias is absent or is not a
				// private-key entry with a chain.
				Certificate[] certs = ks.getCertificateChain(keyAlias);
				if (certs == null) {
					throw new PropertyConstraintViolationException(KEY_ALIAS_FIELD, config, env, context, "invalid key alias: \"" + keyAlias + "\"");
				};
				String keyPassword = PasswordPropertyValueReader.effectivePasswordConfigValue(config, KEY_PASSWORD_FIELD, env, context);
				// The returned key is discarded; the call only proves that keyPassword can recover
				// the key, and a wrong password raises UnrecoverableKeyException, reported against
				// the alias.
				ks.getKey(keyAlias, keyPassword != null ? keyPassword.toCharArray() : null);
			} catch (FileNotFoundException e) {
				// This clause must stay ahead of the IOException clause, since
				// FileNotFoundException is a subclass of IOException.
				throw new PropertyConstraintViolationException(KEYSTORE_FILE_FIELD, config, env, context, "invalid file path: \"" + keystoreFile + "\"", e);
			} catch (KeyStoreException e) {
				throw new PropertyConstraintViolationException(KEYSTORE_FILE_FIELD, config, env, context, "invalid keystore \": \"" + keystoreFile + "\"", e);
			} catch (NoSuchAlgorithmException e) {
				throw new PropertyConstraintViolationException(KEYSTORE_FILE_FIELD, config, env, context, "algorithm missing for keystore: \"" + keystoreFile + "\"", e);
			} catch (CertificateException e) {
				// KeyStore.load throws this when a certificate in the store cannot be loaded; the
				// violation is attached to the alias property.
				throw new PropertyConstraintViolationException(KEY_ALIAS_FIELD, config, env, context, "cannot load certificate for alias: \"" + keyAlias + "\"", e);
			} catch (IOException e) {
				throw new PropertyConstraintViolationException(KEYSTORE_FILE_FIELD, config, env, context, "IO error loading keystore: \"" + keystoreFile + "\"", e);
			} catch (UnrecoverableKeyException e) {
				throw new PropertyConstraintViolationException(KEY_ALIAS_FIELD, config, env, context, "cannot load signing key for alias: \"" + keyAlias + "\"", e);
			}
		}
	}

	// Checks only that a provider is configured when encryption is enabled; the algorithm and
	// error message are not checked.
	private static void checkEncryption(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
		Boolean enableEncryption = effectiveBooleanPropertyValue(config, ENABLE_SMIME_ENCRYPTION_FIELD, env, context);
		if (enableEncryption) {
			// Reads the nested plugin configuration of the provider property; null means no
			// provider was chosen.
			PluginConfiguration emailCertificateProvider = PluginPropertyValueReader.effectivePluginPropertyValue(config, EMAIL_CERTIFICATE_PROVIDER_FIELD, env, context);
			if (emailCertificateProvider == null) {
				throw new PropertyConstraintViolationException(EMAIL_CERTIFICATE_PROVIDER_FIELD, config, env, context, "email certificate provider must be configured if Smime Encryption is enabled.");
			}
		}
	}

	// Only parseability as an InternetAddress is checked; any AddressException becomes a violation
	// on fromAddress.
	private static void checkFromAddress(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
		try {
			new InternetAddress(effectiveStringConfigValue(config, FROM_ADDRESS_FIELD, env, context));
		} catch (AddressException e) {
			throw new PropertyConstraintViolationException(FROM_ADDRESS_FIELD, config, env, context, "Invalid email address.", e);
		}
	}

	// Repeats the keystore steps of checkCertificateAndPrivateKey on the injected fields, this
	// time keeping the chain and key for signing.
	private void initSmimeSign() throws InitializeException {
		if (keystoreFile == null) {
			throw new InitializeException("If SMIME signed emails is enabled the keystore file must not be null.");
		}

		try (InputStream in = Files.newInputStream(keystoreFile.toPath())) {
			KeyStore ks = KeyStore.getInstance("JKS");
			// Same null-password handling as in validation: KeyStore.load then skips the integrity
			// check.
			ks.load(in, keystorePassword != null ? keystorePassword.toCharArray() : null);
			Certificate[] certs = ks.getCertificateChain(keyAlias);
			if (certs == null) {
				throw new InitializeException("invalid key alias: \"" + keyAlias + "\"");
			};
			// Each entry is cast to X509Certificate; a certificate of another type raises
			// ClassCastException, which none of the catch clauses below handle.
			signerCertificateChain = new X509Certificate[certs.length];
			for (int i = 0; i < certs.length; i++) {
				signerCertificateChain[i] = (X509Certificate) certs[i];
			}
			// A non-null chain above means the alias names a private-key entry, so the cast
			// applies to the key from that entry.
			signerPrivateKey = (PrivateKey) ks.getKey(keyAlias, keyPassword != null ? keyPassword.toCharArray() : null);
		} catch (FileNotFoundException e) {
			// As in validation, this clause precedes the IOException clause because
			// FileNotFoundException is its subclass.
			throw new InitializeException("invalid file path: \"" + keystoreFile + "\"", e);
		} catch (KeyStoreException e) {
			throw new InitializeException("invalid keystore: \"" + keystoreFile + "\"", e);
		} catch (NoSuchAlgorithmException e) {
			throw new InitializeException("algorithm missing for keystore: \"" + keystoreFile + "\"", e);
		} catch (CertificateException e) {
			throw new InitializeException("cannot load certificate for alias: \"" + keyAlias + "\"", e);
		} catch (IOException e) {
			throw new InitializeException("IO error loading keystore: \"" + keystoreFile + "\"", e);
		} catch (UnrecoverableKeyException e) {
			throw new InitializeException("cannot load signing key for alias: \"" + keyAlias + "\"", e);
		}
	}

	// Compares by exact, case-sensitive string equality. For example, "AES128_CBC" returns
	// CMSAlgorithm.AES128_CBC, while "aes128_cbc" or null matches nothing and falls through to
	// AES256_CBC.
	private ASN1ObjectIdentifier getEncryptionAlgorithm() {
		if ("DES_EDE3_CBC".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.DES_EDE3_CBC;
		} else if ("RC2_CBC".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.RC2_CBC;
		} else if ("IDEA_CBC".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.IDEA_CBC;
		} else if ("CAST5_CBC".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.CAST5_CBC;
		} else if ("AES128_CBC".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.AES128_CBC;
		} else if ("AES192_CBC".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.AES192_CBC;
		} else if ("AES256_CBC".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.AES256_CBC;
		} else if ("CAMELLIA128_CBC".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.CAMELLIA128_CBC;
		} else if ("CAMELLIA192_CBC".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.CAMELLIA192_CBC;
		} else if ("CAMELLIA256_CBC".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.CAMELLIA256_CBC;
		} else if ("SEED_CBC".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.SEED_CBC;
		} else if ("DES_EDE3_WRAP".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.DES_EDE3_WRAP;
		} else if ("AES128_WRAP".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.AES128_WRAP;
		} else if ("AES256_WRAP".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.AES256_WRAP;
		} else if ("CAMELLIA128_WRAP".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.CAMELLIA128_WRAP;
		} else if ("CAMELLIA192_WRAP".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.CAMELLIA192_WRAP;
		} else if ("CAMELLIA256_WRAP".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.CAMELLIA256_WRAP;
		} else if ("SEED_WRAP".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.SEED_WRAP;
		} else if ("ECDH_SHA1KDF".equals(encryptionAlgorithm)) {
			return CMSAlgorithm.ECDH_SHA1KDF;
		}

		// Fallback for null or unlisted names; it equals the property's declared default.
		return CMSAlgorithm.AES256_CBC;
	}

	// Exposes the wired sender to tests; it is null before afterConfigActivation has run.
	@VisibleForTesting
	EmailFailoverSender getSender() {
		return sender;
	}
}
