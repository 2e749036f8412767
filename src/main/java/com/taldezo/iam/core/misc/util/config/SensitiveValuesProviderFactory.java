/*
 * Picks the provider of sensitive values from an optional config URI and a lazily supplied root
 * directory. A URI with the scheme "secrets" wins and yields a PlainSecretsSensitiveValuesProvider
 * on a path under the root. Any other URI is read as a config file and handed to
 * SensitiveValuesHelper, together with a resolver anchored at the root and a warning logger. If
 * the URI is absent or loading fails, the result is an empty Optional.
 */
package com.taldezo.iam.core.misc.util.config;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.sensitivevalues.application.service.FileLocationResolver;
import com.taldezo.iam.sensitivevalues.application.service.PlainSecretsSensitiveValuesProvider;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesHelper;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class SensitiveValuesProviderFactory {

	private static final ELogger LOG = ELoggerFactory.getLogger(SensitiveValuesProviderFactory.class);

	/**
	 * Read only when a provider is built, so the root directory can be decided after this factory
	 * is created.
	 */
	private final Supplier<Path> rootDir;
	/**
	 * Empty means no sensitive values are configured at all, and getSensitiveValuesProvider then
	 * returns empty.
	 */
	private final Optional<URI> sensitiveValuesConfig;

	public SensitiveValuesProviderFactory(Supplier<Path> rootDir, Optional<URI> sensitiveValuesConfig) {
		this.rootDir = rootDir;
		this.sensitiveValuesConfig = sensitiveValuesConfig;
	}

	public Optional<SensitiveValuesProvider> getSensitiveValuesProvider() {

		Optional<Path> plainExternalSecrets = getPlainExternalSecrets();
		if (plainExternalSecrets.isPresent()) {
			return Optional.of(new PlainSecretsSensitiveValuesProvider(plainExternalSecrets.get()));
		}

		// Reached only when the scheme is not "secrets", including URIs with no scheme. For
		// example, "file:/etc/sv.yml" gives the scheme-specific part "/etc/sv.yml", which becomes
		// the File.
		Optional<File> configFile = sensitiveValuesConfig
				.map(URI::getSchemeSpecificPart)
				.map(File::new);

		if (configFile.isEmpty()) {
			return Optional.empty();
		}

		// Throwable is caught, so even errors from SensitiveValuesHelper end up as a logged
		// warning and an empty result rather than stopping startup.
		try {
			SensitiveValuesProvider provider = SensitiveValuesHelper.getProvider(fileLocationResolver(), configFile.get(), createWarningLogger());
			return Optional.of(provider);

		}catch (Throwable e) {
			LOG.warn(LogTypes.CONFIGURATION_ERROR, "Exception while trying to load sensitive values provider: " + e.getMessage());
			return Optional.empty();
		}
	}

	private FileLocationResolver fileLocationResolver() {
		return new FileLocationResolver(rootDir.get().toFile());
	}

	/**
	 * Warnings are logged under SensitiveValuesHelper's logger, so they appear as coming from the
	 * helper and not from this factory.
	 */
	private static Consumer<String> createWarningLogger() {
		final ELogger logger = ELoggerFactory.getLogger(SensitiveValuesHelper.class);
		return s -> logger.warn(EDefaultLogType.GENERIC_LOG_TYPE, s);
	}

	/**
	 * For example, "secrets:conf/secrets.txt" has the scheme "secrets" and the part
	 * "conf/secrets.txt", which is resolved against the root, for example
	 * "/opt/app/conf/secrets.txt".
	 */
	private Optional<Path> getPlainExternalSecrets() {
		return sensitiveValuesConfig
				.filter(s -> "secrets".equals(s.getScheme()))
				.map(URI::getSchemeSpecificPart)
				.map(Path::of)
				.map(path -> rootDir.get().resolve(path));
	}
}
