/*
 * Holds SMTP server settings as plugin configuration fields in connection, authentication and
 * timeout groups: host, port, protocol, STARTTLS, debug logging, optional authentication and two
 * timeouts. Getters return the values, with authentication wrapped in an Optional and a URI
 * assembled from protocol, host and port. A static validator works on the raw PluginConfiguration,
 * not on an instance. It looks up the effective protocol and STARTTLS values by field name and
 * rejects STARTTLS together with SMTPS.
 */
package com.taldezo.iam.core.misc.impl.email;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;

import jakarta.ws.rs.core.UriBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.net.URI;
import java.util.Optional;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
		displayName = "SMTP Email Server",
		description = "Connection parameters of an SMTP email server."
)
@Groups(
		groupSequence = {SmtpServerConfig.CONNECTION, SmtpServerConfig.AUTHENTICATION, SmtpServerConfig.TIMEOUTS},
		openGroups = {SmtpServerConfig.CONNECTION, SmtpServerConfig.AUTHENTICATION}
)
public class SmtpServerConfig {
	// Used by the class-level @Groups and by each @GroupProperty, so a renamed value must match in
	// both places. The groupSequence sets the order of the sections, and Timeouts is the one group
	// not listed in openGroups.
	protected static final String CONNECTION = "Connection";
	protected static final String AUTHENTICATION = "Authentication";
	protected static final String TIMEOUTS = "Timeouts";


	@StringProperty(
			description = "The host name or IP address.",
			exampleValues = {"smtp", "mailer.company.com", "192.168.0.13"},
			optional = false)
	@GroupProperty(groupIdentifier = CONNECTION)
	private String host;  // NOSONAR incorrect warning

	// The bounds 1 to 65535 cover the whole TCP port range, and the default of 25 matches the
	// default SMTP protocol.
	@IntegerProperty(
			description = "The port number.",
			defaultValue = 25,
			exampleValues = {25, 465, 587},
			optional = true,
			minValue = 1,
			maxValue = 65535)
	@GroupProperty(groupIdentifier = CONNECTION)
	private int port;  // NOSONAR incorrect warning

	@EnumProperty(
			description = "Protocol to be used. Either SMTP or SMTPS (SMTP over SSL/TLS)."
					+ "<br/>For SMTPS the trust store has to be added as a Java system property: "
					+ "<code>-Djavax.net.ssl.trustStore=trustStoreFile</code>",
			optional = true,
			defaultValue = "SMTP"
	)
	@GroupProperty(groupIdentifier = CONNECTION)
	private EmailTransferProtocol protocol;  // NOSONAR incorrect warning
	// The validator looks the protocol value up by this string, so it must stay equal to the field
	// name above.
	private static final String PROTOCOL_FIELD = "protocol";

	@BooleanProperty(
			displayName = "Use STARTTLS",
			description = """
					<p>If enabled, STARTTLS is triggered by the client when using plain SMTP transport
					to switch to encrypted communication.</p>
					<p>This setting isn't relevant when using SMTPS (SMTP over SSL/TLS), or when STARTTLS
					is enforced by the server.</p>""",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = CONNECTION)
	private boolean useStarttls;  // NOSONAR incorrect warning
	// Same lookup by string as for the protocol, so it must stay equal to the useStarttls field
	// name.
	private static final String USE_STARTTLS_FIELD = "useStarttls";

	@BooleanProperty(
			description = """
					<p>If enabled, the mail library logs the whole SMTP protocol output to stdout.</p>
					<p><b>Attention:</b> This might include the authentication details!</p>""",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = CONNECTION)
	private boolean debugLogging;  // NOSONAR incorrect warning


	// Stays null when no authentication is configured, and getAuthentication turns that into an
	// empty Optional.
	@PluginProperty(
			description = "Authentication mechanism used to authenticate at the SMTP server."
					+ " This property is optional. If not set or empty, no authentication is performed when"
					+ " connecting to the mail server.",
			optional = true)
	@GroupProperty(groupIdentifier = AUTHENTICATION)
	private SmtpAuthenticationConfig authentication;  // NOSONAR incorrect warning


	// A minValue of 1 excludes zero and negative values.
	@IntegerProperty(
			description = "The TCP connection timeout in milliseconds to set for all service connections made by this plugin."
					+ " This property defines the time the client is waiting for an answer when trying to open a"
					+ " <b>new</b> TCP connection."
					+ "<br>For SMTPS, a timeout of 7000ms is recommended.",
			optional = true,
			defaultValue = 5_000,
			exampleValues = {3_000, 5_000, 7_000},
			minValue = 1
	)
	@GroupProperty(groupIdentifier = TIMEOUTS)
	private int connectionTimeout;  // NOSONAR incorrect warning

	@IntegerProperty(
			description = "The TCP read timeout in milliseconds to set for all service connections made by this plugin."
					+ " This property defines the time the client is waiting for an answer on an already established"
					+ " connection. Adjusting this property might be necessary if the server needs a long time to answer"
					+ " to a request, for example if sending an SMS to an external system can take a long time."
					+ "<p/>If left empty or not defined, the OS defaults are used (which <b>may</b> result in infinite"
					+ " timeouts in some cases).",
			optional = true,
			defaultValue = 10_000,
			exampleValues = 10_000,
			minValue = 1
	)
	@GroupProperty(groupIdentifier = TIMEOUTS)
	private int readTimeout;  // NOSONAR incorrect warning


	// Runs the cross-field checks that single property annotations cannot express. The env and
	// context arguments are passed on so that values are read as they take effect in the current
	// environment.
	@ConfigurationValidator
	public static void validateConfig(
			final PluginConfiguration config,
			final ConfigurationEnvironment env,
			final ConfigurationContext context,
			final Environment valEnv) throws ConfigurationException {

		checkStarttlsNotUsedWithSmtps(config, env, context);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public URI getUri() {
		return UriBuilder.newInstance()
				.scheme(protocol.getTechnicalName())
				.host(host)
				.port(port)
				.build();
	}

	public EmailTransferProtocol getProtocol() {
		return protocol;
	}

	public boolean isUseStarttls() {
		return useStarttls;
	}

	public boolean isDebugLoggingEnabled() {
		return debugLogging;
	}

	// Callers get an empty Optional when no authentication is configured and should then connect
	// without logging in.
	public Optional<SmtpAuthenticationConfig> getAuthentication() {
		return Optional.ofNullable(authentication);
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	private static void checkStarttlsNotUsedWithSmtps(
			final PluginConfiguration config,
			final ConfigurationEnvironment env,
			final ConfigurationContext context) throws PropertyConstraintViolationException, PropertyTypeMismatchException {

		// The value is read from the raw configuration by field name rather than from an instance
		// field, because this check runs statically.
		final EmailTransferProtocol protocol = EnumPropertyValueReader.effectiveConfigEnum(config, PROTOCOL_FIELD, env, context);
		// STARTTLS is only read for SMTPS. SMTP with STARTTLS passes, and SMTPS without STARTTLS
		// passes.
		if (protocol == EmailTransferProtocol.SMTPS) {
			// Only SMTPS together with a true value reaches the throw, and the exception names
			// useStarttls as the property at fault.
			final boolean useStarttls = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, USE_STARTTLS_FIELD, env, context);
			if (useStarttls) {
				throw new PropertyConstraintViolationException(
						USE_STARTTLS_FIELD,
						config,
						env,
						context,
						"Inconsistent configuration: STARTTLS cannot be used if protocol is set to SMTPS.");
			}
		}
	}


	// Uses the same URI as getUri, with characters outside US-ASCII escaped by toASCIIString. It
	// carries only protocol, host and port and no credentials.
	public String getServerLogString() {
		return getUri().toASCIIString();
	}

}
