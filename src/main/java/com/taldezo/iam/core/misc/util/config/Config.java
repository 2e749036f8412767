package com.taldezo.iam.core.misc.util.config;

import com.taldezo.iam.base.misc.message.MessageFormatSingleQuoteEscaper;
import com.taldezo.iam.core.misc.resources.MedusaResourceBundle;
import com.taldezo.iam.core.misc.util.LanguageUtils;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.taldezo.iam.plugin.framework.misc.config.SessionTimeoutProvider;
import com.taldezo.iam.system.property.IamSystemProperties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * This class contains convenient constants and static helper methods for reading configurations.
 * It also provides methods for read configurations.
 */
public final class Config {

	public static final String FILESYSTEM_SCHEME = "file:";
	public static final String CLASSPATH_SCHEME = "classpath:";

	public static final String GSID_KEY = "GSID";

	private static AppId appIdentifier;
	private static SessionTimeoutProvider sessionTimeoutProvider;

	private static final ELogger LOG = ELoggerFactory.getLogger(Config.class);
	private static final AtomicBoolean ACTIVE = new AtomicBoolean();

	private Config() {
		throw new AssertionError();
	}

	/**
	 * Is this a explicit filesystem path? A value is considered a explicit filesystem path only if it starts with "file:".
	 */
	public static boolean isExplicitFilesystemPath(String value) {
		return value != null && value.startsWith(FILESYSTEM_SCHEME);
	}

	/**
	 * Is this a filesystem path? Missing scheme means filesystem in the absence of an explicit schemes. Only classpath scheme
	 * means it's not a filesystem path.
	 */
	public static boolean isImplicitFilesystemPath(String value) {
		// Blank is never a filesystem path; any value without "classpath:", e.g.
		// "conf/a.properties", counts as one.
		return StringUtils.isNotBlank(value) && (value.startsWith(FILESYSTEM_SCHEME) || !value.startsWith(CLASSPATH_SCHEME));
	}

	/**
	 * Is this a explicit classloader path? A value is considered a explicit classloader path only if it starts with
	 * "classpath:".
	 */
	public static boolean isExplicitClassloaderPath(String value) {
		return value != null && value.startsWith(CLASSPATH_SCHEME);
	}

	public static String removeSchemePrefix(String path) {
		// Only one scheme is stripped, "file:" checked first, so "file:classpath:x" becomes
		// "classpath:x"; null passes through.
		if (path != null && path.startsWith(FILESYSTEM_SCHEME)) {
			return Strings.CS.removeStart(path, FILESYSTEM_SCHEME);
		}
		if (path != null && path.startsWith(Config.CLASSPATH_SCHEME)) {
			return Strings.CS.removeStart(path, Config.CLASSPATH_SCHEME);
		}
		return path;
	}

	/**
	 * <p>
	 * Get a string from a language dependent resource.
	 * </p>
	 *
	 * @param resourceFileName
	 * 		the name of the resource file to be read.
	 * @param language
	 * 		the desired language, e.g "de".
	 * @param resourceKey
	 * 		the key of the string to be read.
	 * @param variables
	 * 		the variables to be inserted into the string. These are specified as {@code {0}}, {@code {1}}, etc. in the string.
	 * @return the String from the resource, or the resource key if the resource does not exist.
	 */
	public static String getLanguageDependentResource(String resourceFileName, String language, String resourceKey,
			Object... variables) {
		Locale loc = LanguageUtils.getLocale(language);

		Optional<String> translation = getRawTranslation(resourceFileName, loc, resourceKey);
		if (translation.isEmpty()) {
			// A missing bundle or key yields the key itself, so callers always get some text.
			return resourceKey;
		}

		// Without variables the text is returned unformatted, so braces and single quotes stay
		// literal.
		if (ArrayUtils.isEmpty(variables)) {
			return translation.get();
		}

		try {
			// MessageFormat treats single quotes as quoting, so the text goes through the escaper
			// first; a bad pattern is logged and rethrown.
			String escapedTranslation = MessageFormatSingleQuoteEscaper.escapeSingleQuotes(translation.get());
			return MessageFormat.format(escapedTranslation, variables);
		} catch (IllegalArgumentException e) {
			LOG.warn(LogTypes.CONFIGURATION_ERROR, "Cannot format message using MessageFormat: " + translation.get(), e);
			throw e;
		}
	}

	public static Optional<String> getRawTranslation(String resourcesFilePrefix, Locale language, String resourceKey) {
		Objects.requireNonNull(resourcesFilePrefix);
		try {
			ResourceBundle rb = MedusaResourceBundle.getBundle(resourcesFilePrefix, language,
					IamSystemProperties.getActiveInstanceDirectory().toString(),
					appIdentifier == null ? "" : getAppIdentifier().id());
			return Optional.of(rb.getString(resourceKey));
		} catch (MissingResourceException e) {
			return Optional.empty();
		}
	}

	public static void logAuditLoggerConfigFileHash() {
		Optional<Path> auditLoggerConfig = IamSystemProperties.getAuditLoggerConfig();
		if (auditLoggerConfig.isEmpty()) {
			return;
		}
		try (InputStream in = Files.newInputStream(auditLoggerConfig.get())) {
			AuditLogger.log(AuditLogger.hashResource(in, auditLoggerConfig.get().toString()));
		} catch (IOException e) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Could not hash config file: " + auditLoggerConfig.get());
		}
	}

	public static void setInstance(AppId identifier, SessionTimeoutProvider aSessionTimeoutProvider) {
		appIdentifier = identifier;
		sessionTimeoutProvider = aSessionTimeoutProvider;
	}

	public static AppId getAppIdentifier() {
		return Objects.requireNonNull(appIdentifier, Config.class + " not initialized");
	}

	public static Duration getSessionIdleTimeout(ConfigurationContext configurationContext) {
		// Needs setInstance first; before that the provider is null.
		return sessionTimeoutProvider.getSessionIdleTimeout(configurationContext);
	}

	@SuppressWarnings("SimplifiableOptionalCallChains")
	public static ConfigurationEnvironment getInstanceEnvironment() {
		// Without a configured instance environment the common environment is used.
		return IamSystemProperties.getInstanceEnvironment()
				.map(ConfigurationEnvironment::configurationEnvironment)
				.orElseGet(ConfigurationEnvironment::common);
	}

	/**
	 * Indicates whether any persistent resources have been initialized and thus safe to access.
	 *
	 * @see #setActive(boolean)
	 */
	public static boolean isActive() {
		// The acquire read pairs with the compare-and-set in setActive, so writes made before
		// activation are visible once this returns true.
		return ACTIVE.getAcquire();
	}

	/**
	 * Sets the {@link #isActive() active state} of the config. Do not try to access persistent resources while inactive.
	 *
	 * @param active
	 * 		whether the config is active
	 * @return {@code true} if the value was updated, {@code false} if this is already the set value
	 */
	public static boolean setActive(boolean active) {
		// Flips only from the opposite value; a repeat call with the current value changes nothing
		// and returns false.
		return ACTIVE.compareAndSet(!active, active);
	}

}
