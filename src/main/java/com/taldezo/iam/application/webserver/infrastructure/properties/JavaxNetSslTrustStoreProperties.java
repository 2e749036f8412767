/*
 * Copies a secure store's trust store settings into the three javax.net.ssl.trustStore* properties
 * through a sink that the caller passes to init. The constructor takes the store and a lookup that
 * returns a property's value from before init runs. init stops early when the store has no usable
 * file path. Otherwise it either writes type, file and password to the sink or, when the trust
 * store file property already has a value, writes nothing and logs a multi-line warning that names
 * both file locations.
 */
package com.taldezo.iam.application.webserver.infrastructure.properties;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.parameters.domain.model.SecureStore;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.CharMatcher;

import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

public final class JavaxNetSslTrustStoreProperties {

	private static final ELogger LOG = ELoggerFactory.getLogger(JavaxNetSslTrustStoreProperties.class);

	static final String TRUSTSTORE_TYPE_PROPERTY_NAME = "javax.net.ssl.trustStoreType";

	static final String TRUSTSTORE_FILE_PROPERTY_NAME = "javax.net.ssl.trustStore";

	static final String TRUSTSTORE_PASSWORD_PROPERTY_NAME = "javax.net.ssl.trustStorePassword";

	private final SecureStore secureStore;
	/**
	 * Maps a property name to the value it had before init; a non-null result for the file key
	 * counts as already defined.
	 */
	private final UnaryOperator<String> previousPropertyValues;

	public JavaxNetSslTrustStoreProperties(SecureStore secureStore, UnaryOperator<String> previousPropertyValues) {
		this.secureStore = secureStore;
		this.previousPropertyValues	= previousPropertyValues;
	}


	/**
	 * Initialize all javax.net.ssl.trustStore* properties of the tomcat instance.
	 */
	public void init(BiConsumer<String, String> propertyDestination) {
		// A null file gives a null path, which the next check treats like a blank one.
		String filePath = secureStore.file() == null ? null : secureStore.file().toString();
		// matchesAllOf is true for the empty string as well, so "" and "   " skip both the
		// properties and the warning.
		if (filePath == null || CharMatcher.whitespace().matchesAllOf(filePath)) {
			return;
		}

		// Only the file property decides this; a type or password set earlier on its own does not
		// block the three writes.
		if (!isTruststoreSystemPropertyDefined()) {
			propertyDestination.accept(TRUSTSTORE_TYPE_PROPERTY_NAME, secureStore.type());
			propertyDestination.accept(TRUSTSTORE_FILE_PROPERTY_NAME, filePath);
			propertyDestination.accept(TRUSTSTORE_PASSWORD_PROPERTY_NAME, secureStore.password());
		} else {
			// Warning only, no failure
			LOG.warn(
				EDefaultLogType.GENERIC_LOG_TYPE,
				String.join(System.lineSeparator(), System.lineSeparator(),
					"**********************************************************************************",
					"*****               You have configured multiple trust stores                *****",
					"*****                   in your \"instance.properties\" file                   *****",
					"**********************************************************************************",
					quote(ParameterSpec.JAVA_OPTS.systemPropertyKey()) + ": " + getSystemPropertyValueOfTrustStoreFile() + " (from property " + quote(TRUSTSTORE_FILE_PROPERTY_NAME) + ")",
					quote(ParameterSpec.WEB_SERVER_HTTPS_TRUSTSTORE_FILE.systemPropertyKey()) + ": " + filePath,
					"It is strongly recommended to only use the property " + quote(ParameterSpec.WEB_SERVER_HTTPS_TRUSTSTORE_FILE.systemPropertyKey()) + "!",
					"The manually defined system property " + quote(TRUSTSTORE_FILE_PROPERTY_NAME) + " will be used instead of",
					quote(ParameterSpec.WEB_SERVER_HTTPS_TRUSTSTORE_FILE.systemPropertyKey()) + " by some legacy or custom plugins.",
					System.lineSeparator()));
		}
	}

	/**
	 * Used as the switch between writing the properties and warning.
	 */
	private boolean isTruststoreSystemPropertyDefined() {
		return getSystemPropertyValueOfTrustStoreFile() != null;
	}

	private String getSystemPropertyValueOfTrustStoreFile() {
		// Asks the supplied lookup, not System.getProperty, so the caller decides which earlier
		// values count.
		return previousPropertyValues.apply(TRUSTSTORE_FILE_PROPERTY_NAME);
	}

    private static String quote(String unquoted) {
		// For example quote("a") gives "\"a\"" and quote(null) gives "[null]", so the warning text
		// never contains a bare null.
		return unquoted == null ? "[null]" : "\"" + unquoted + "\"";
	}
}
