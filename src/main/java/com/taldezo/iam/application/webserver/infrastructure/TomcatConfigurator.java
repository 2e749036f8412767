/*
 * Applies settings to an embedded Tomcat's server, service, host and connectors, and builds the
 * TLS and access-log objects they need. Callers first get the StandardHost through
 * requireStandardHost and then pass it to the host methods. configureConnectors turns each
 * connector parameter set into a Connector, and attaches an SSLHostConfig built from protocols,
 * keystore, optional truststore and ciphers when secure parameters are present. The access-log
 * builders create up to three valves from one WebServerLogParameters, each skipping requests that
 * carry the NoAccessLogFilter attribute. No state is kept between calls.
 */
package com.taldezo.iam.application.webserver.infrastructure;

import com.taldezo.iam.application.parameters.domain.model.LogFormat;
import com.taldezo.iam.application.parameters.domain.model.SecureStore;
import com.taldezo.iam.application.parameters.domain.model.WebServerLogParameters;
import com.taldezo.iam.application.parameters.domain.model.WebServerParameters;
import com.taldezo.iam.application.webserver.infrastructure.hardening.SecureErrorReportValve;
import com.taldezo.iam.application.webserver.infrastructure.valve.ConsoleAccessLogValve;
import com.taldezo.iam.application.webserver.infrastructure.valve.FileAccessLogValve;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;

import org.apache.catalina.Host;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.JreMemoryLeakPreventionListener;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.security.SecurityListener;
import org.apache.tomcat.util.buf.EncodedSolidusHandling;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

/**
 * Configuration for a standalone tomcat.
 */
public final class TomcatConfigurator {

	/**
	 * Read by configureSecureHost at call time; only a value equal to "true", ignoring case, turns
	 * deployment on startup and auto deployment on, and an absent property falls back to "false".
	 */
	static final String AUTO_DEPLOY_PROPERTY = "iam.internal.webserver.auto-deploy";
	/**
	 * Used as the structured access log's prefix with an empty suffix, so this file's name ignores
	 * the configured prefix and suffix that the simple file log uses.
	 */
	static final String STRUCTURED_ACCESS_LOG_FILENAME = "access-structured.log";

	public static void configureFastHost(final StandardHost host) {
		// Zero start-stop threads makes the host use as many threads as there are available
		// processors to start and stop its child contexts in parallel.
		host.setStartStopThreads(0);
	}

	public static void configureSecureHost(final StandardHost host) {
		final boolean autoDeploy = Boolean.parseBoolean(System.getProperty(AUTO_DEPLOY_PROPERTY, "false"));
		host.setDeployOnStartup(autoDeploy);
		host.setAutoDeploy(autoDeploy);
		// Tomcat creates the error report valve from this class name, so SecureErrorReportValve
		// needs a public no-argument constructor.
		host.setErrorReportValveClass(SecureErrorReportValve.class.getName());
	}

	/**
	 * Lets callers use StandardHost-only setters; any other Host implementation, or null, fails
	 * here with IllegalStateException instead of a ClassCastException later.
	 */
	public static StandardHost requireStandardHost(final Host host) {
		if (!(host instanceof StandardHost)) {
			throw new IllegalStateException("Expected host to be of type " + StandardHost.class.getName());
		}
		return (StandardHost)host;
	}

	/**
	 * Tomcat's SecurityListener checks the OS user and umask when the server starts; when the path
	 * tested by isRunningOnWwaf exists, its checked OS user setting is changed before the listener
	 * is registered.
	 */
	public static void configureSecureServer(final Server server) {
		final SecurityListener securityListener = new SecurityListener();
		if (isRunningOnWwaf()) {
			securityListener.setCheckedOsUsers("");
		}
		server.addLifecycleListener(securityListener);
	}

	@SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
	private static boolean isRunningOnWwaf() {
		// A path that is missing or whose existence cannot be determined yields false.
		return Files.exists(Paths.get("/opt/airlock/buildcode"));
	}

	public static void addJreMemoryLeakPreventionListener(final Server server) {
		server.addLifecycleListener(new JreMemoryLeakPreventionListener());
    }

	public static void configureAccessLogValve(
			final StandardHost host, final WebServerLogParameters accessLogParameters
	) {
		// Each enabled output adds its own valve, so a request is logged once per enabled output;
		// with none enabled the host gets no access-log valve.
		if (accessLogParameters.simpleFileOutputEnabled()) {
			host.addValve(newSimpleFileAccessLogValve(accessLogParameters));
		}

		if (accessLogParameters.structuredFileOutputEnabled()) {
			host.addValve(newStructuredFileAccessLogValve(accessLogParameters));
		}

		if (accessLogParameters.consoleOutputEnabled()) {
			host.addValve(newConsoleAccessLogValve(accessLogParameters));
		}
	}

	public static void configureConnectors(
			final Service service, final Collection<WebServerParameters.ConnectorParameters> connectors
	) {
		// One Connector per entry, all added to the same service; an empty collection adds none.
		for (final WebServerParameters.ConnectorParameters parameters : connectors) {
			final Connector connector = new Connector();
			connector.setProperty("address", parameters.address());
			connector.setPort(parameters.port());
			// Percent-encoded bytes in request URIs are decoded as UTF-8.
			connector.setURIEncoding("UTF-8");
			connector.setProperty("maxThreads", Integer.toString(parameters.maxThreads()));
			connector.setProperty("maxHttpHeaderSize", Integer.toString(parameters.maxHttpHeaderSize()));
			connector.setProperty("compression", parameters.compression() ? "on" : "off");
			// Boolean.getBoolean is true only when the named system property equals "true",
			// ignoring case; otherwise URIs containing an encoded slash are rejected instead of
			// decoded.
			connector.setEncodedSolidusHandling(Boolean.getBoolean("org.apache.tomcat.util.buf.UDecoder.ALLOW_ENCODED_SLASH") ? EncodedSolidusHandling.DECODE.getValue() : EncodedSolidusHandling.REJECT.getValue());
			// Backslashes in URIs are allowed only when this system property equals "true",
			// ignoring case.
			connector.setAllowBackslash(Boolean.getBoolean("org.apache.catalina.connector.CoyoteAdapter.ALLOW_BACKSLASH"));
			// Without secure parameters the connector stays plain HTTP; with them it is marked
			// secure with scheme https, so servlets see isSecure true, and gets one SSLHostConfig.
			parameters.secureParameters().ifPresent(secure -> {
				connector.setSecure(true);
				connector.setScheme("https");
				connector.setProperty("SSLEnabled", "true");
				connector.addSslHostConfig(getSslHostConfig(secure));
			});

			service.addConnector(connector);
		}
	}

	private static SSLHostConfig getSslHostConfig(final WebServerParameters.SecureConnectorParameters secure) {
		final SSLHostConfig sslHostConfig = new SSLHostConfig();
		// Protocols are joined with "+", e.g. TLSv1.2 and TLSv1.3 become "TLSv1.2+TLSv1.3", which
		// Tomcat reads as enabling each listed protocol.
		sslHostConfig.setProtocols(String.join("+", secure.tlsProtocols()));
		setKeystore(sslHostConfig, secure.keyStore());
		// The truststore is optional; without it no truststore type, file or password is set on
		// this config.
		secure.trustStore().ifPresent(truststore -> setTruststore(sslHostConfig, truststore));
		// The clientAuth string is passed through unchanged, so it must be a value Tomcat accepts
		// for certificate verification, such as "required", "optional" or "none".
		sslHostConfig.setCertificateVerification(secure.clientAuth());
		setCipherSuites(sslHostConfig, secure.cipherSuites());
		return sslHostConfig;
	}

	/**
	 * Configure enabled ciphers with given {@code cipherSuites}.
	 */
	private static void setCipherSuites(final SSLHostConfig sslHostConfig, final String cipherSuites) {
		// Honoring cipher order makes the server choose the first suite in cipherSuites that the
		// client also supports, so the string's order is a preference order.
		sslHostConfig.setHonorCipherOrder(true);
		sslHostConfig.setCiphers(cipherSuites);
	}

	private static void setKeystore(final SSLHostConfig sslHostConfig, final SecureStore store) {
		// One certificate of type UNDEFINED is built from the keystore's type, path and password
		// and attached to the host config.
		final SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
		certificate.setCertificateKeystoreType(store.type());
		certificate.setCertificateKeystoreFile(store.file().toString());
		certificate.setCertificateKeystorePassword(store.password());
		sslHostConfig.addCertificate(certificate);
	}

	private static void setTruststore(final SSLHostConfig sslHostConfig, final SecureStore store) {
		sslHostConfig.setTruststoreType(store.type());
		sslHostConfig.setTruststoreFile(store.file().toString());
		sslHostConfig.setTruststorePassword(store.password());
	}

	private static FileAccessLogValve newSimpleFileAccessLogValve(final WebServerLogParameters accessLogParameters) {
		final FileAccessLogValve fileValve = new FileAccessLogValve(LogFormat.SIMPLE);
		fileValve.setPattern(accessLogParameters.pattern());
		fileValve.setDirectory(accessLogParameters.directory().toString());
		fileValve.setPrefix(accessLogParameters.prefix());
		fileValve.setSuffix(accessLogParameters.suffix());
		fileValve.setMaxDays(accessLogParameters.maxDays());
		// Rename-on-rotate keeps the active log under a stable name and gives it a dated name when
		// it rotates.
		fileValve.setRenameOnRotate(true);
		// Requests with a request attribute named NoAccessLogFilter are left out; all three
		// access-log builders set this same condition.
		fileValve.setConditionUnless("NoAccessLogFilter");
		return fileValve;
	}

	private static FileAccessLogValve newStructuredFileAccessLogValve(final WebServerLogParameters accessLogParameters) {
		// No pattern is set here, unlike the simple valve, so the line layout comes from
		// FileAccessLogValve's STRUCTURED format.
		final FileAccessLogValve fileValve = new FileAccessLogValve(LogFormat.STRUCTURED);
		fileValve.setDirectory(accessLogParameters.directory().toString());
		fileValve.setPrefix(STRUCTURED_ACCESS_LOG_FILENAME);
		fileValve.setSuffix("");
		fileValve.setMaxDays(accessLogParameters.maxDays());
		fileValve.setRenameOnRotate(true);
		fileValve.setConditionUnless("NoAccessLogFilter");
		return fileValve;
	}

	private static ConsoleAccessLogValve newConsoleAccessLogValve(final WebServerLogParameters accessLogParameters) {
		// The console valve's format follows consoleFormat, while the pattern is set whatever that
		// format is.
		final ConsoleAccessLogValve stdoutValve = new ConsoleAccessLogValve(accessLogParameters.consoleFormat());
		stdoutValve.setPattern(accessLogParameters.pattern());
		stdoutValve.setConditionUnless("NoAccessLogFilter");
		return stdoutValve;
	}

	private TomcatConfigurator() {
		throw new AssertionError();
	}
}
