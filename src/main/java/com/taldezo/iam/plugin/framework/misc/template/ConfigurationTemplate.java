package com.taldezo.iam.plugin.framework.misc.template;

import com.taldezo.iam.plugin.framework.domain.model.ConfigTemplateMetaData;
import com.taldezo.iam.security.util.SeededSecureRandom;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;
import com.taldezo.iam.system.property.IamSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * A Medusa configuration template. This Java class is intended to hold the meta data for said template as well as a
 * reference to the {@code File} the configuration came from. The latter can be used (for example) to submit a request
 * for the template instantiation.
 */
public class ConfigurationTemplate implements Comparable<ConfigurationTemplate> {

	//The tag that is replaced by the name of the instance.
	@SuppressWarnings("nls")
	private static final String INSTANCE_TAG_NAME = "@medusa-instance@";

	/**
	 * Each supplier runs anew on every instantiation, so generated secrets differ between
	 * instances created from the same template.
	 */
	@SuppressWarnings("nls")
	private static final Tag SHARED_SECRET_TAG = new Tag("@defaultSharedSecret@",
			() -> AlphanumericRandomStringGenerator.generateHumanSafeAlphanumericRandomString(20));

	@SuppressWarnings("nls")
	private static final Tag DB_URL_TAG = new Tag("@dbUrl@", IamSystemProperties::getEmbeddedH2JdbcUrl);

	@SuppressWarnings("nls")
	private static final Tag DB_USER_TAG = new Tag("@dbUser@", IamSystemProperties::getEmbeddedH2JdbcUser);

	@SuppressWarnings("nls")
	private static final Tag DB_PASSWORD_TAG = new Tag("@dbPassword@", IamSystemProperties::getEmbeddedH2JdbcPassword);

	@SuppressWarnings("nls")
	private static final Tag LOGINAPP_ENCRYPTION_KEY_TAG = new Tag("@loginappEncryptionKey@", () -> base64EncodedRandomWithLength(32));

	@SuppressWarnings("nls")
	private static final Tag LOGINAPP_HMAC_KEY_TAG = new Tag("@loginappHmacKey@", () -> base64EncodedRandomWithLength(64));

	@SuppressWarnings("nls")
	private static final Tag API_POLICY_SERVICE_API_KEY_REPOSITORY_ENCRYPTION_KEY_TAG = new Tag("@apiKeyRepositoryEncryptionKey@", () -> base64EncodedRandomWithLength(32));

	@SuppressWarnings("nls")
	private static final Tag API_POLICY_SERVICE_API_KEY_REPOSITORY_HMAC_TAG = new Tag("@apiKeyRepositoryHmacKey@", () -> base64EncodedRandomWithLength(64));

	@SuppressWarnings("nls")
	private static final Tag API_POLICY_SERVICE_JWT_HMAC_TAG = new Tag("@apiKeyJWTHmacKey@", () -> base64EncodedRandomWithLength(64));

	@SuppressWarnings("nls")
	private static final Tag FUTURAE_SERVICE_ID_DUMMY_TAG = new Tag("@futuraeServiceId@", () -> "00000000-0000-0000-0000-000000000000");

	@SuppressWarnings("nls")
	private static final Tag FUTURAE_AUTH_API_KEY_DUMMY_TAG = new Tag("@futuraeAuthApiKey@", () -> "change-me");

	@SuppressWarnings("nls")
	private static final Tag FUTURAE_ADMIN_API_KEY_DUMMY_TAG = new Tag("@futuraeAdminApiKey@", () -> "change-me");

	// 96 random bytes, base64 encoded.
	@SuppressWarnings("nls")
	private static final Tag STORAGE_ENCRYPTION_SECRET = new Tag("@storageEncryptionSecret@", () -> base64EncodedRandomWithLength(96));

	private final File templateFile;

	private final ConfigTemplateMetaData metaData;

	public ConfigurationTemplate(File templateFile, ConfigTemplateMetaData metaData) {
		Objects.requireNonNull(templateFile, "template file null");
		Objects.requireNonNull(metaData, "Meta data null");
		this.templateFile = templateFile;
		this.metaData = metaData;
	}

	public ConfigTemplateMetaData getMetaData() {
		return metaData;
	}

	public File getTemplateFile() {
		return this.templateFile;
	}

	/**
	 * Get a temporary file, containing the template file's contents, but with all variables replaced.
	 *
	 * @param instanceName This will be inserted as the instance name wherever the tag @medusa-instance@ occurs
	 * @return A temporary file. The caller should delete it when it no longer is needed.
	 * @throws java.io.IOException if the template cannot be read or the temporary file cannot be written
	 */
	public File getTemplateFileWithVariablesReplaced(String instanceName) throws IOException {
		// The instance name becomes part of the temporary file's prefix. "tmp." alone already
		// meets the three-character minimum of createTempFile.
		final File f = File.createTempFile("tmp." + instanceName, ".xml");
		f.deleteOnExit(); // backup if not deleted by caller.
		final String xml = FileUtils.readFileToString(templateFile, StandardCharsets.UTF_8);
		// Tags are applied in this order, each on the previous result. Text inserted by an earlier
		// tag that contains a later tag's key is replaced as well.
		String xmlWithReplacedVariables = replaceTags(xml,
				new Tag(INSTANCE_TAG_NAME, () -> instanceName),
				SHARED_SECRET_TAG,
				DB_URL_TAG,
				DB_USER_TAG,
				DB_PASSWORD_TAG,
				LOGINAPP_ENCRYPTION_KEY_TAG,
				LOGINAPP_HMAC_KEY_TAG,
				API_POLICY_SERVICE_API_KEY_REPOSITORY_ENCRYPTION_KEY_TAG,
				API_POLICY_SERVICE_API_KEY_REPOSITORY_HMAC_TAG,
				API_POLICY_SERVICE_JWT_HMAC_TAG,
				STORAGE_ENCRYPTION_SECRET,
				FUTURAE_SERVICE_ID_DUMMY_TAG,
				FUTURAE_AUTH_API_KEY_DUMMY_TAG,
				FUTURAE_ADMIN_API_KEY_DUMMY_TAG);
		FileUtils.writeStringToFile(f, xmlWithReplacedVariables, StandardCharsets.UTF_8);
		return f;
	}

	private static String replaceTags(String xml, Tag... tags) {
		String modified = xml;
		for (Tag tag : tags) {
			modified = tag.replace(modified);
		}
		return modified;
	}

	/**
	 * Base64 with padding yields 4*ceil(n/3) characters: 32 bytes give 44, 64 give 88 and 96 give
	 * 128.
	 */
	private static String base64EncodedRandomWithLength(int length) {
		return Base64.getEncoder().encodeToString(randomBytesWithLength(length));
	}

	private static byte[] randomBytesWithLength(final int length) {
		final byte[] result = new byte[length];
		SeededSecureRandom.getInstance().nextBytes(result);
		return result;
	}

	@Override
	public int compareTo(ConfigurationTemplate that) {
		// Orders by file name only and ignores the directory.
		return Comparator.comparing(File::getName).compare(this.templateFile, that.templateFile);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ConfigurationTemplate that) {
			return Objects.equals(this.templateFile, that.templateFile);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.templateFile);
	}

	/**
	 * A literal placeholder together with the supplier of its replacement.
	 */
	private static class Tag {

		private final Pattern pattern;
		private final Supplier<String> value;

		Tag(String key, Supplier<String> value) {
			// Quoting makes '@' and any other character in the key match literally.
			this.pattern = Pattern.compile(Pattern.quote(key));
			this.value = value;
		}

		/**
		 * The supplier is called only if the key occurs, and then just once, so every occurrence
		 * in one file gets the same value.
		 */
		String replace(String xml) {
			Matcher matcher = pattern.matcher(xml);
			// the value is inserted literally, '$' and '\' have no special meaning
			return matcher.find() ? matcher.replaceAll(Matcher.quoteReplacement(value.get())) : xml;
		}
	}
}
