/*
 * Starts the embedded Tomcat for the application and blocks until it stops. launch follows a fixed
 * order: logging first so later output goes through the configured handlers, then trust-store
 * system properties, then connector, host, valve and listener setup through TomcatConfigurator,
 * then deployment of the health check, each optional application present in ApplicationParameters
 * and a static root context. Every configured connector address and port is test-bound before
 * Tomcat starts, so a busy port fails early, and a shutdown hook stops Tomcat when the JVM exits.
 */
package com.taldezo.iam.application.webserver.infrastructure;

import com.taldezo.iam.application.parameters.domain.model.ApplicationParameters;
import com.taldezo.iam.application.parameters.domain.model.ClientSslConnectionParameters;
import com.taldezo.iam.application.parameters.domain.model.SecureStore;
import com.taldezo.iam.application.parameters.domain.model.WebServerParameters;
import com.taldezo.iam.application.resources.infrastructure.ApplicationResource;
import com.taldezo.iam.application.resources.infrastructure.ResourceLocator;
import com.taldezo.iam.application.webserver.infrastructure.deploy.AdminappDeployer;
import com.taldezo.iam.application.webserver.infrastructure.deploy.ApiPolicyServiceDeployer;
import com.taldezo.iam.application.webserver.infrastructure.deploy.H2Deployer;
import com.taldezo.iam.application.webserver.infrastructure.deploy.HealthCheckDeployer;
import com.taldezo.iam.application.webserver.infrastructure.deploy.LoginappDeployer;
import com.taldezo.iam.application.webserver.infrastructure.deploy.ResourceDeployer;
import com.taldezo.iam.application.webserver.infrastructure.deploy.ServiceContainerDeployer;
import com.taldezo.iam.application.webserver.infrastructure.deploy.TransactionApprovalDeployer;
import com.taldezo.iam.application.webserver.infrastructure.properties.JavaxNetSslTrustStoreProperties;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ErrorPage;

public final class WebServerLauncher {

	/**
	 * Used only by the shutdown hook to report a failed stop.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger(WebServerLauncher.class);

	private final ApplicationParameters parameters;

	public WebServerLauncher(final ApplicationParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Starts a web server with all configured deployments, and waits until it is stopped.
	 *
	 * @throws Exception in case of an error.
	 */
	public void launch() throws Exception {
		TomcatJuliConfigurator.configureJuli(parameters.webServer().webServerLog());

		// System properties are set only when a client trust store is configured, and before any
		// application is deployed.
		initJavaxNetTrustStoreProperties(parameters.clientSslConnectionParameters(), WebServerLauncher::sslPropertyInit);

		final Tomcat tomcat = new Tomcat();
		// Tomcat resolves its work directories and the host's appBase against this base directory.
		tomcat.setBaseDir(parameters.webServer().workDir().toString());

		TomcatConfigurator.configureConnectors(tomcat.getService(), parameters.webServer().connectors());
		// Throws IllegalStateException if the host is not a StandardHost, before any host setting
		// is applied.
		final StandardHost host = TomcatConfigurator.requireStandardHost(tomcat.getHost());
		TomcatConfigurator.configureFastHost(host);
		TomcatConfigurator.configureSecureHost(host);
		TomcatConfigurator.configureAccessLogValve(host, parameters.webServer().accessLog());
		TomcatConfigurator.configureSecureServer(tomcat.getServer());
		TomcatConfigurator.addJreMemoryLeakPreventionListener(tomcat.getServer());

		// Creates the host's appBase directory under Catalina home up front; createDirectories
		// leaves an existing directory as it is.
		Files.createDirectories(tomcat.getHost().getCatalinaHome().toPath().resolve(tomcat.getHost().getAppBase()));

		// Resource paths are resolved from system properties.
		final ResourceLocator resourceLocator = new ResourceLocator(System::getProperty);

		// The health check is deployed unconditionally; each application below is deployed only
		// when its parameters are present.
		new HealthCheckDeployer(parameters).deploy(tomcat);

		if (parameters.h2().isPresent()) {
			new H2Deployer(parameters.h2().get()).deploy(tomcat);
		}

		if (parameters.adminapp().isPresent()) {
			new AdminappDeployer(parameters.adminapp().get(), resourceLocator).deploy(tomcat);
		}

		if (parameters.loginapp().isPresent()) {
			new LoginappDeployer(parameters.loginapp().get(), resourceLocator).deploy(tomcat);
		}

		if (parameters.transactionApproval().isPresent()) {
			new TransactionApprovalDeployer(parameters.transactionApproval().get(), resourceLocator).deploy(tomcat);
		}

		if (parameters.apiPolicyService().isPresent()) {
			new ApiPolicyServiceDeployer(parameters.apiPolicyService().get(), resourceLocator).deploy(tomcat);
		}

		if (parameters.serviceContainer().isPresent()) {
			new ServiceContainerDeployer(parameters.serviceContainer().get(), resourceLocator).deploy(tomcat);
		}

		// The static root context is deployed at path "" only when its document base can be found,
		// and maps 404 responses to its own page.
		resourceLocator.findPath(ApplicationResource.ROOT_DOC_BASE).ifPresent(docBase -> {
			final Context rootContext = new ResourceDeployer("", docBase).deploy(tomcat);
			rootContext.addErrorPage(getNotFoundErrorPage());
		});

		// Runs before tomcat.start so a port that cannot be bound fails with the connector's name
		// before any connector starts.
		testConnectorSockets();

		tomcat.start();
		// The hook is registered only after a successful start; await then blocks this thread
		// until the server is stopped.
		Runtime.getRuntime().addShutdownHook(new GracefulShutdownHook(tomcat));
		tomcat.getServer().await();
	}

	@VisibleForTesting
	static void initJavaxNetTrustStoreProperties(final ClientSslConnectionParameters parameters, final Consumer<SecureStore> storeConsumer) {
		parameters.trustStore().ifPresent(storeConsumer);
	}

	private static void sslPropertyInit(final SecureStore store) {
		// Builds the javax.net.ssl trust-store properties from the store and the current system
		// properties, and writes them with System.setProperty.
		new JavaxNetSslTrustStoreProperties(store, System::getProperty).init(System::setProperty);
	}

	private void testConnectorSockets() throws IOException {
		// fail early if a connector's address and port cannot be bound
		for (final WebServerParameters.ConnectorParameters connector : parameters.webServer().connectors()) {
			try (
					final ServerSocket test = new ServerSocket(connector.port(), 0, InetAddress.getByName(connector.address()))
			) {
				test.setReuseAddress(true);
			} catch (final IOException e) {
				// The first failing connector stops the loop; the original IOException is kept as
				// the cause.
				throw new IOException(String.format("Failed to initialize connector %s", connector.toShortString()), e);
			}
		}
	}

	private ErrorPage getNotFoundErrorPage() {
		final ErrorPage errorPage = new ErrorPage();
		errorPage.setErrorCode(404);
		// The location is resolved within the root context, so its document base must contain
		// 404.html for the page to render.
		errorPage.setLocation("/404.html");
		return errorPage;
	}

	private static final class GracefulShutdownHook extends Thread {

		private final Tomcat tomcat;

		GracefulShutdownHook(final Tomcat tomcat) {
			this.tomcat = tomcat;
		}

		@Override
		public void run() {
			try {
				// A failed stop is logged instead of rethrown: the message at error level, and the
				// full exception only at debug level.
				tomcat.stop();
			} catch (final LifecycleException e) {
				LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to stop web server: " + e.getMessage());
				LOG.debug("Tomcat threw exception: " + e, e);
			}
		}
	}
}
