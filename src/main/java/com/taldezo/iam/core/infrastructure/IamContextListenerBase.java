/*
 * Shared servlet-context lifecycle for the IAM web modules. On startup it logs module, version and
 * platform details, counts the Jersey servlets and then calls the subclass's initContext. On
 * shutdown it runs destroyContext, deregisters JDBC drivers and shuts logging down. Both callbacks
 * are final, so subclasses supply only the two abstract hooks, and both return early when the
 * disable system property is true.
 */
package com.taldezo.iam.core.infrastructure;

import static java.lang.Boolean.parseBoolean;
import static java.lang.System.lineSeparator;
import static org.apache.commons.lang3.StringUtils.center;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.infrastructure.scanner.ApplicationComponentClasspathScanner;
import com.taldezo.iam.core.misc.impl.saml2.DynamicSaml2SystemProperties;
import com.taldezo.iam.core.misc.util.IamManifest;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.bridge.Log4jBridgeHandler;
import com.taldezo.iam.system.module.IamModule;
import com.taldezo.iam.system.platform.IamArchitecture;
import com.taldezo.iam.system.platform.OperatingSystem;
import com.taldezo.iam.system.version.CurrentVersion;

import jakarta.servlet.Registration;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletRegistration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Manifest;

import org.glassfish.jersey.servlet.ServletContainer;

public abstract class IamContextListenerBase implements ServletContextListener {

	private static final ELogger LOG = ELoggerFactory.getLogger(IamContextListenerBase.class);
	/**
	 * Read on each lifecycle call; only a case-insensitive "true" disables the listener, while an
	 * absent property or any other value leaves it active.
	 */
	private static final String DISABLE_DEPLOYER = "disable.medusa.config.deployment";

	private static final String AIRLOCK_IAM_BANNER = lineSeparator()
			+ "      _   _     _         _     ___   _   __  __" + lineSeparator()
			+ "     /_\\ (_)_ _| |___  __| |__ |_ _| /_\\ |  \\/  |" + lineSeparator()
			+ "    / _ \\| | '_| / _ \\/ _| / /  | | / _ \\| |\\/| |" + lineSeparator()
			+ "   /_/ \\_\\_|_| |_\\___/\\__|_\\_\\ |___/_/ \\_\\_|  |_|"
			+ lineSeparator() + lineSeparator();

	private final IamModule iamModule;

	protected IamContextListenerBase(IamModule iamModule) {
		this.iamModule = iamModule;
	}

	@Override
	public final void contextInitialized(ServletContextEvent e) {
		// Runs before the disabled check, so java.util.logging is routed to Log4j even when
		// deployment is skipped.
		Log4jBridgeHandler.enableJulToLog4JBridge();
		if (isDisabled()) {
			return;
		}
		Optional<Manifest> manifest = IamManifest.readFromMetaInf(e.getServletContext());
		// The version must be initialized from the manifest before the version lines below read
		// it.
		CurrentVersion.initialize(manifest);

		// Registers the dynamic SAML2 system properties class
		System.setProperty("com.sun.identity.systemconfiguration", DynamicSaml2SystemProperties.class.getName());

		LOG.info(generateBanner(iamModule.displayName()));

		LOG.info(" ***** " + iamModule.displayName() + ": DEPLOYING *****");
		LOG.info("Version: " + CurrentVersion.getDisplayString());
		LOG.info("IAM Architecture: " + IamArchitecture.currentArchitecture().asString());
		LOG.info("Operating System: " + OperatingSystem.currentOperatingSystem(System.getProperties()).asString());
		hostname().ifPresent(h ->LOG.info("Host: " + h));

		// Counted before initContext, so the scanner already holds the number when subclass
		// initialization runs.
		determineNumberOfJerseyApps(e);

		initContext(e);
	}

	private void determineNumberOfJerseyApps(ServletContextEvent sce) {
		Map<String, ? extends ServletRegistration> servletRegistrs = sce.getServletContext().getServletRegistrations();
		// Each registered servlet class is loaded by name and kept if it is Jersey's
		// ServletContainer or a subclass of it; a class that cannot be loaded aborts startup with
		// FailureException.
		int numberOfJerseyApps = (int) servletRegistrs.values().stream().map(Registration::getClassName).map(clazz -> {
			try {
				return Class.forName(clazz);
			} catch (ClassNotFoundException e) {
				throw new FailureException(e);
			}
		}).filter(ServletContainer.class::isAssignableFrom).count();

		LOG.debug("Number of Jersey apps found: %s".formatted(numberOfJerseyApps));
		ApplicationComponentClasspathScanner.setNumberOfJerseyAppsInWebApp(numberOfJerseyApps);
	}

	@Override
	public final void contextDestroyed(ServletContextEvent e) {
		if (isDisabled()) {
			return;
		}

		LOG.info(" ***** " + iamModule.displayName() + ": UNDEPLOYING *****");
		LOG.info("Version: " + CurrentVersion.getDisplayString());

		destroyContext(e);

		// Driver deregistration and logger shutdown come after destroyContext, and the logger
		// factory is shut down last so every line above is still written.
		JdbcCleanup.deregisterJdbcDrivers();
		LOG.debug(" ***** " + iamModule.displayName() + ": UNDEPLOY COMPLETE *****");

		ELoggerFactory.getFactory().shutDown();
	}

	protected abstract void initContext(ServletContextEvent e);

	protected abstract void destroyContext(ServletContextEvent e);

	private static String generateBanner(String appName) {
		// Doubles the spaces, then inserts a space after every character but the last: "IAM Web"
		// becomes "I A M     W e b", which is then centered in 52 columns under the banner art.
		return AIRLOCK_IAM_BANNER + center(appName.replace(" ", "  ").replaceAll(".(?!$)", "$0 "), 52);
	}

	private static boolean isDisabled() {
		return parseBoolean(System.getProperty(DISABLE_DEPLOYER));
	}

	private static Optional<String> hostname() {
		InetAddress addr;
		try {
			addr = InetAddress.getLocalHost();
			return Optional.ofNullable(addr.getHostName());
		} catch (UnknownHostException uhe) {
			return Optional.empty();
		}
	}
}
