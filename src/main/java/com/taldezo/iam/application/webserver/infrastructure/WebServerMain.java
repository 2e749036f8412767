/*
 * Command-line entry point. main first calls prepare, which turns the options into a target, fills
 * in system property defaults, loads the parameters from up to three files and writes them back as
 * system properties. Only after that does main start H2 and the launcher. Order matters because
 * setDefault never replaces a property that is already set, so values passed with -D win over the
 * defaults. The web applications read the system properties later. Option errors and validation
 * errors exit with status 1 before anything starts.
 */
package com.taldezo.iam.application.webserver.infrastructure;

import com.taldezo.iam.application.parameters.domain.model.ApplicationParameters;
import com.taldezo.iam.application.parameters.domain.model.H2Parameters;
import com.taldezo.iam.application.parameters.domain.model.IamConfigRoot;
import com.taldezo.iam.application.parameters.domain.model.IamInstance;
import com.taldezo.iam.application.parameters.domain.model.IamTarget;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.parameters.infrastructure.ConfigRootResolver;
import com.taldezo.iam.application.parameters.infrastructure.IamInstanceResolver;
import com.taldezo.iam.application.parameters.infrastructure.ParameterValidationException;
import com.taldezo.iam.application.parameters.infrastructure.ParametersBuilder;
import com.taldezo.iam.application.parameters.infrastructure.ParametersLoader;
import com.taldezo.iam.application.resources.infrastructure.ApplicationResource;
import com.taldezo.iam.application.resources.infrastructure.ResourceLocator;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.system.module.IamModule;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Starts the server: resolves the config root, instance and profile, loads and builds the parameters,
 * exports them as the system properties that the web applications read, starts the H2 database
 * server when H2 is one of the modules, and launches the web server.
 * <p>
 * Options: {@code --config-root <dir>}, {@code --instance <name>}, {@code --profile <name>}.
 */
public final class WebServerMain {

	private static final ELogger LOG = ELoggerFactory.getLogger(WebServerMain.class);

	/**
	 * Directory name looked up on the classpath; it is used only when it resolves to a plain
	 * file-system directory.
	 */
	private static final String RESOURCES_DIR_NAME = "iam-resources";
	/**
	 * This script runs on every start, so it must succeed against a database in which the schema
	 * already exists.
	 */
	private static final String SCHEMA = "/com/taldezo/iam/database/infrastructure/schema.sql";

	private WebServerMain() {
	}

	public static void main(final String[] args) throws Exception {
		final ApplicationParameters parameters;
		try {
			parameters = prepare(args);
		} catch (final IllegalArgumentException | ParameterValidationException e) {
			// A validation exception may carry no message, in which case its cause is printed
			// instead.
			System.err.println("Cannot start: " + (e.getMessage() != null ? e.getMessage() : e.getCause()));
			System.exit(1);
			// Never reached after System.exit, but it lets the compiler treat parameters as
			// definitely assigned.
			return;
		}
		LOG.info(EDefaultLogType.GENERIC_LOG_TYPE, "Starting with parameters:" + System.lineSeparator() + parameters.info());
		// H2 is started first, so that its server is up before the web applications launch.
		if (parameters.h2().isPresent()) {
			startH2Server(parameters.h2().get());
		}
		new WebServerLauncher(parameters).launch();
	}

	/**
	 * Loads and builds the parameters of the target that the options name, and exports them as system
	 * properties.
	 */
	static ApplicationParameters prepare(final String[] args) throws ParameterValidationException {
		final Map<String, String> options = parseOptions(args);
		// A missing --config-root passes null, which lets the resolver apply its fallback. The
		// result is made absolute and normalized, so later resolve calls and property values do
		// not depend on the working directory.
		final Path configRootPath = new ConfigRootResolver()
				.resolveConfigRootWithFallback(Optional.ofNullable(options.get("--config-root")).map(Path::of).orElse(null))
				.toAbsolutePath().normalize();
		if (!Files.isDirectory(configRootPath)) {
			throw new IllegalArgumentException("Config root is not a directory: " + configRootPath);
		}
		final IamConfigRoot configRoot = new IamConfigRoot(configRootPath);
		final String instanceName = options.get("--instance");
		// The two messages tell apart a search without a name, which asks the user to pass
		// --instance, from a named instance whose directory was not found.
		final IamInstance instance = IamInstanceResolver.getInstanceInfo(configRoot, instanceName)
				.orElseThrow(() -> new IllegalArgumentException(instanceName == null
						? "No single instance found in " + configRoot.resolveInstancesDirectory() + "; name one with --instance"
						: "Instance not found: " + configRoot.resolveInstanceDirectory(instanceName)));
		final IamTarget target = Optional.ofNullable(options.get("--profile"))
				.map(profile -> new IamTarget(configRoot, instance, profile))
				.orElseGet(() -> new IamTarget(configRoot, instance));

		// Takes the resources directory from the classpath only if no property names it yet. If
		// neither source gives a value, the two derived directory defaults below are skipped.
		setDefault(ResourceLocator.RESOURCES_DIR, locateResourcesDirectory());
		if (System.getProperty(ResourceLocator.RESOURCES_DIR) != null) {
			final ResourceLocator resources = new ResourceLocator(System::getProperty);
			Map.of("iam.internal.config.shortname.mappings.dir", ApplicationResource.PLUGIN_SHORT_NAMES_DIR,
							"iam.internal.config.template.dir", ApplicationResource.CONFIG_TEMPLATES_DIR)
					.forEach((key, resource) -> resources.findPath(resource).ifPresent(path -> setDefault(key, path.toString())));
		}
		// The location of these classes, either a directory or a jar, becomes the default
		// classpath of each web application unless a property already names one.
		final String classesLocation = classesLocation();
		Stream.of(ParameterSpec.ADMINAPP_CLASSPATH, ParameterSpec.LOGINAPP_CLASSPATH, ParameterSpec.TRANSACTION_APPROVAL_CLASSPATH,
						ParameterSpec.API_POLICY_SERVICE_CLASSPATH, ParameterSpec.SERVICE_CONTAINER_CLASSPATH)
				.forEach(spec -> setDefault(spec.systemPropertyKey(), classesLocation));

		// The list is ordered as common file, then instance file, then profile file, and the
		// loader receives it in that order.
		final List<Path> parametersFiles = new ArrayList<>();
		final Path commonFile = IamInstanceResolver.resolveCommonFromInstancePath(instance.directory())
				.resolve(IamInstance.INSTANCE_PROPERTIES_FILE_NAME);
		// The common file is skipped when the instance is itself the common one, which avoids
		// loading it twice, and also when the file does not exist.
		if (!instance.isCommon() && Files.isRegularFile(commonFile)) {
			parametersFiles.add(commonFile);
		}
		instance.parametersFile().ifPresent(parametersFiles::add);
		target.profile().map(profile -> profile.parametersFile()).ifPresent(parametersFiles::add);

		final Map<ParameterSpec, String> values =
				new ParametersLoader(System.getProperties(), System.getenv()).loadApplicationParameters(target, parametersFiles);
		// Loading and building both finish before any parameter is written. A failure here
		// therefore leaves only the defaults set above in the system properties.
		final ApplicationParameters parameters = new ParametersBuilder(target, values).build();

		// Unlike setDefault, these calls overwrite existing properties with the loaded values.
		values.forEach((spec, value) -> System.setProperty(spec.systemPropertyKey(), value));
		System.setProperty("iam.rootdir", configRootPath.toString());
		System.setProperty("iam.instance.name", instance.name());
		// Each value is resolved against the config root. A relative value such as work becomes
		// <root>/work, while an absolute one stays as it is. A missing value would make resolve
		// throw.
		Stream.of(ParameterSpec.WORK_DIR, ParameterSpec.PLUGIN_CONFIG, ParameterSpec.LICENSE).forEach(spec ->
				System.setProperty(spec.systemPropertyKey(), configRootPath.resolve(values.get(spec)).toString()));
		// Set last, as a marker that all the properties above are in place.
		System.setProperty("iam.internal.properties.initialized", "true");
		return parameters;
	}

	private static Map<String, String> parseOptions(final String[] args) {
		final Map<String, String> options = new HashMap<>();
		// Options come in pairs, so the index advances by two. An unknown flag, or a flag without
		// a value, throws. For example, [--instance, a, --profile] fails at i=2, because i+1=3 is
		// past the end.
		for (int i = 0; i < args.length; i += 2) {
			if (!List.of("--config-root", "--instance", "--profile").contains(args[i]) || i + 1 >= args.length) {
				throw new IllegalArgumentException("Usage: [--config-root <dir>] [--instance <name>] [--profile <name>]");
			}
			// If an option is given twice, the last value wins.
			options.put(args[i], args[i + 1]);
		}
		return options;
	}

	private static void setDefault(final String key, final String value) {
		// Never overwrites an existing property, and a null value is ignored. This is how the
		// callers above stay optional.
		if (System.getProperty(key) == null && value != null) {
			System.setProperty(key, value);
		}
	}

	private static String locateResourcesDirectory() {
		final URL url = WebServerMain.class.getClassLoader().getResource(RESOURCES_DIR_NAME);
		try {
			// Returns null when the directory is missing or lies inside a jar, because only a file
			// URL can be converted to a Path.
			return url == null || !"file".equals(url.getProtocol()) ? null : Path.of(url.toURI()).toString();
		} catch (final URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String classesLocation() {
		try {
			// Points at the classes directory or the jar file from which these classes were
			// loaded.
			return Path.of(WebServerMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		} catch (final URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the H2 TCP server on the port of the H2 JDBC URL, for this machine only, with the
	 * databases in the H2 data directory, and creates what is missing of the schema.
	 */
	private static void startH2Server(final H2Parameters h2) throws Exception {
		final String port = String.valueOf(Optional.of(h2.jdbcUrl())
				.map(url -> URI.create(url.getSchemeSpecificPart().substring("h2:".length())))
				.map(URI::getPort)
				.filter(p -> p > 0)
				.orElse(9092));
		Files.createDirectories(h2.dataDir());
		// With -ifNotExists, the first connection may create the database file in the data
		// directory. Without -tcpAllowOthers, only local clients can connect.
		final Server server = Server.createTcpServer("-tcpPort", port, "-baseDir", h2.dataDir().toString(), "-ifNotExists").start();
		// The hook stops the server when the JVM exits, since no other code keeps a reference to
		// stop it.
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		// Connects through the TCP server that was just started. requireNonNull fails fast if the
		// schema resource is missing from the classpath.
		try (Connection connection = DriverManager.getConnection(h2.jdbcUrl().toString(), h2.user(), h2.password());
				Reader schema = new InputStreamReader(Objects.requireNonNull(WebServerMain.class.getResourceAsStream(SCHEMA)),
						StandardCharsets.UTF_8)) {
			RunScript.execute(connection, schema);
		}
		LOG.info(EDefaultLogType.GENERIC_LOG_TYPE, "H2 database server started: " + server.getURL() + " (" + IamModule.H2.displayName() + ")");
	}
}
