/*
 * Plugin that creates a new secret for a user, hashes and persists it, and renders a secret letter
 * from it using the inherited SecretLetterRenderer logic. renderSecretToReport runs a fixed order:
 * generate the plain secret, audit-log the event, set the hashed secret on the user credential
 * bean, store the bean, then render the letter from the plain secret. Because storing comes before
 * rendering, a rendering failure leaves the new secret already persisted. Settings come from
 * plugin properties through the no-arg constructor or from one of the two explicit constructors.
 */
package com.taldezo.iam.core.misc.renderer;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator;
import com.taldezo.iam.core.misc.util.password.generator.PasswordRenderer;
import com.taldezo.iam.core.misc.util.password.generator.PasswordRendererException;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.core.misc.util.report.aggregation.ReportData;
import com.taldezo.iam.core.misc.util.report.barcode.BarcodeGenerator;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.annotations.VisibleForTesting;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;
import java.io.IOException;
import java.util.Date;

@Plugin(description = "Responsible for the generation and the rendering of credential secrets.")
@NoArgsConstructor
public class CredentialSecretGenerator extends SecretLetterRenderer {

	/**
	 * Only read back through isHashValueBinary; this class itself does not use it when hashing or
	 * storing.
	 */
	@BooleanProperty(optional = true, defaultValue = "false", description = "Enable to tell this plugin that the hash value "
			+ "produced by the configured hash function is binary (and not a string). It will the be stored using the "
			+ "credential persisters \"binary\" data slot.")
	private boolean hashValueIsBinary;

	@PluginProperty(optional = true, defaultValue = ExtendedStringGenerator.class, description = "The string generator "
			+ "plugin which will generate the new password.")
	private SecretStringGenerator passwordGenerator;

	@PluginProperty(optional = false, description = "This property is used when new passwords are generated. "
			+ "The hash function is used to hash the generated password. It must be the same (or hash value compatible) "
			+ "as used when checking passwords.<p>"
			+ "<b>NOTE:</b> Some password hashes, such as SHA 256 Password Hash or Scrypt Password Hash, produce binary "
			+ "output. If one of these is used, make sure the persistence layer supports binary data in the hash field "
			+ "and the corresponding persistence plugins (e.g. Database User Store or Ldap Connector) are configured to "
			+ "treat hash values as binary values.<br/>"
			+ "In case the persistence layer expects a string, encode the password hash by wrapping it with an encoder. "
			+ "To achieve this, use the Password Hash Configuration plugin and specify the hash "
			+ "function (such as Scrypt Password Hash) together with the desired encoder. We recommend using the Base64 "
			+ "Password Hash Encoder.</p>")
	private PasswordHash hashFunctionPlugin;

	/**
	 * Passes the letter-rendering settings to the superclass and keeps the three secret-related
	 * settings in this class.
	 */
	@Builder(builderMethodName = "credentialSecretGeneratorBuilder")
	public CredentialSecretGenerator(final File outputDirectoryPath,
			final File workingDirectoryPath,
			final String fileNamePrefix,
			final String configuredFileNameSuffix,
			final String reportTypeShortDesc,
			final PasswordRenderer passwordRenderer,
			final String languageAttributeName,
			final boolean deleteOldPasswords,
			final BarcodeGenerator barcodeGenerator,
			final boolean hashValueIsBinary,
			final SecretStringGenerator passwordGenerator,
			final PasswordHash hashFunctionPlugin) {
		super(
				outputDirectoryPath,
				workingDirectoryPath,
				fileNamePrefix,
				configuredFileNameSuffix,
				reportTypeShortDesc,
				passwordRenderer,
				languageAttributeName,
				deleteOldPasswords,
				barcodeGenerator);
		this.hashValueIsBinary = hashValueIsBinary;
		this.passwordGenerator = passwordGenerator;
		this.hashFunctionPlugin = hashFunctionPlugin;
	}

	/**
	 * Report type and language attribute are passed to the superclass as null, and
	 * hashValueIsBinary keeps its default false; the parameter order differs from the superclass
	 * call, so directories and prefix/suffix are rearranged there.
	 */
	@VisibleForTesting
	public CredentialSecretGenerator(final PasswordHash hashFunction,
			final SecretStringGenerator passwordGenerator,
			final File workingDirectory,
			final File outputDirectory,
			final String fileNameSuffix,
			final String fileNamePrefix,
			final PasswordRenderer passwordRenderer,
			final boolean deleteOldPassword,
			final BarcodeGenerator barcodeGenerator) {
		super(
				outputDirectory,
				workingDirectory,
				fileNamePrefix,
				fileNameSuffix,
				null,
				passwordRenderer,
				null,
				deleteOldPassword,
				barcodeGenerator);
		this.hashFunctionPlugin = hashFunction;
		this.passwordGenerator = passwordGenerator;
	}

	public ReportData renderSecretToReport(final UserCredentialBean userBean, final long generationDate) throws PasswordRendererException, IOException, PersisterException {
		// The generator is called with a null argument; the plain secret is kept only for
		// rendering into the letter below.
		final String newSecret = passwordGenerator.createString(null);

		// Only the username goes into the audit log, not the generated secret.
		AuditLogger.log(CredentialSecretGenerator.class, LogTypes.SERVER_INFO_SYS, "Generated new secret for uid \"" + userBean.getUsername() + "\"");
		// The bean hashes the secret with the configured hash plugin and stamps it with
		// generationDate; the same timestamp becomes the letter date below, so both agree.
		userBean.setSecret(newSecret, hashFunctionPlugin, generationDate);

		// Persisting happens before rendering; if storing throws, no letter is produced.
		userBean.store();

		return renderSecretLetter(
				newSecret,
				userBean.getUsername(),
				userBean.getOrderUser(),
				userBean.getContextDataContainer(),
				new Date(generationDate));
	}

	/**
	 * Returns the configured flag; it is false when the test constructor is used.
	 */
	public boolean isHashValueBinary() {
		return hashValueIsBinary;
	}
}
