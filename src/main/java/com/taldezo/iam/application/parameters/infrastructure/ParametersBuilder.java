/*
 * Turns a flat map of parameter specs to raw string values into one ApplicationParameters tree for
 * a given IamTarget. build is the single entry point: it resolves the work directory and the
 * enabled modules, then calls one private builder per section (global, logging, web server, health
 * check, each optional module, client SSL, metrics). Each builder reads its keys from the shared
 * immutable map and parses or resolves them through ParameterParser against the target's config
 * root. Sections for modules not listed in the modules parameter are left null, and a
 * RuntimeException from any step leaves build as a ParameterValidationException.
 */
package com.taldezo.iam.application.parameters.infrastructure;

import com.taldezo.iam.application.parameters.domain.model.AdminappParameters;
import com.taldezo.iam.application.parameters.domain.model.ApiPolicyServiceParameters;
import com.taldezo.iam.application.parameters.domain.model.ApplicationParameters;
import com.taldezo.iam.application.parameters.domain.model.ClientSslConnectionParameters;
import com.taldezo.iam.application.parameters.domain.model.GlobalParameters;
import com.taldezo.iam.application.parameters.domain.model.H2Parameters;
import com.taldezo.iam.application.parameters.domain.model.HealthCheckParameters;
import com.taldezo.iam.application.parameters.domain.model.IamMode;
import com.taldezo.iam.application.parameters.domain.model.IamTarget;
import com.taldezo.iam.application.parameters.domain.model.Log4jConfig;
import com.taldezo.iam.application.parameters.domain.model.LogParameters;
import com.taldezo.iam.application.parameters.domain.model.LogParameters.AuditLogParameters;
import com.taldezo.iam.application.parameters.domain.model.LogParameters.MainLogParameters;
import com.taldezo.iam.application.parameters.domain.model.LogParameters.StructuredLogParameters;
import com.taldezo.iam.application.parameters.domain.model.LoginappParameters;
import com.taldezo.iam.application.parameters.domain.model.MetricsParameters;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.parameters.domain.model.ParameterVariableSpec;
import com.taldezo.iam.application.parameters.domain.model.SecureStore;
import com.taldezo.iam.application.parameters.domain.model.ServiceContainerParameters;
import com.taldezo.iam.application.parameters.domain.model.TransactionApprovalParameters;
import com.taldezo.iam.application.parameters.domain.model.WebServerLogParameters;
import com.taldezo.iam.application.parameters.domain.model.WebServerParameters;
import com.taldezo.iam.application.parameters.domain.model.WebServerParameters.ConnectorParameters;
import com.taldezo.iam.application.parameters.domain.model.WebServerParameters.SecureConnectorParameters;
import com.taldezo.iam.system.config.ConfigFormat;
import com.taldezo.iam.system.module.IamModule;
import com.google.common.base.Strings;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds no mutable state: every build call reads the same target and parameter map, so build can
 * be called repeatedly and yields equal results each time.
 */
public final class ParametersBuilder {
    /**
     * Name of the application's working directory used for storing temporary data.
     */
    private static final String GLOBAL_TEMP_WORK_DIR_NAME = "tmp";

    /**
     * Name of the application's working directory used by the webserver.
     */
    private static final String WEB_SERVER_WORK_DIR_NAME = "ws";

    /**
     * Name of the work directory used for the login layout.
     */
    private static final String LOGIN_LAYOUT_WORK_DIR_NAME = "login-layout";

    /**
     * The IAM target the parameters are built for.
     */
    private final IamTarget target;

    /**
     * The IAM parameters as given to the constructor, without any modifications.
     */
    private final Map<ParameterSpec, String> parameters;

    /**
     * The target supplies both the config root that relative paths are resolved against and the id
     * that separates per-target work directories.
     */
    public ParametersBuilder(IamTarget target, Map<ParameterSpec, String> parameters) {
        this.target = target;
        // Map.copyOf gives an unmodifiable map and throws NullPointerException here on a null key
        // or value, so later code sees a missing parameter only as an absent key, where get
        // returns null.
        this.parameters = Map.copyOf(parameters);
    }

    /**
     * Builds the {@code ApplicationParameters} object from the {@code parameters} given in the constructor.
     * @throws ParameterValidationException if a parameter is not in the expected format
     * @return the {@link ApplicationParameters} object
     */
    public ApplicationParameters build() throws ParameterValidationException {
        // A RuntimeException from any section, for example IllegalArgumentException from
        // URI.create or NullPointerException on a missing required value, is rewrapped with its
        // message so callers only have to handle ParameterValidationException.
        try {
            return buildApplicationParameters();
        } catch (RuntimeException e) {
            throw new ParameterValidationException(e.getMessage(), e);
        }
    }

    /**
     * @throws ParameterValidationException if a parameter is not in the expected format
     */
    private ApplicationParameters buildApplicationParameters() throws ParameterValidationException {
        // The work dir is parsed before any section is built, because three sections get a
        // subdirectory of it.
        Path workDir = ParameterParser.resolvePath(target.configRoot(), parameters.get(ParameterSpec.WORK_DIR));
        Set<IamModule> modules = ParameterParser.parseModules(parameters.get(ParameterSpec.MODULES));

        // Arguments are evaluated left to right, so a failure in an earlier section stops the
        // later builders from running. The optional module builders only run when their module is
        // listed, which means their required keys are only demanded for enabled modules. The order
        // of these arguments must match the ApplicationParameters constructor.
        return new ApplicationParameters(buildInfo(), buildGlobalParameters(resolveWorkDir(workDir, GLOBAL_TEMP_WORK_DIR_NAME)),
                buildLogging(), buildWebServer(resolveWorkDir(workDir, WEB_SERVER_WORK_DIR_NAME)),
                buildHealthCheck(), modules.contains(IamModule.H2) ? buildH2() : null,
                modules.contains(IamModule.ADMINAPP) ? buildAdmin() : null,
                modules.contains(IamModule.LOGINAPP) ? buildLogin(resolveWorkDir(workDir, LOGIN_LAYOUT_WORK_DIR_NAME)) : null,
                modules.contains(IamModule.TRANSACTION_APPROVAL) ? buildTransactionApproval() : null,
                modules.contains(IamModule.API_POLICY_SERVICE) ? buildApiPolicyService() : null,
                modules.contains(IamModule.SERVICE_CONTAINER) ? buildServiceContainer() : null,
                buildClientSslConnectionParameters(), buildMetrics());
    }

    /**
     * Resolves the working directory for a specific purpose. The purpose is identified by {@code name}.
     * @param workDir the work dir
     * @param name the specific dir.
     */
    private Path resolveWorkDir(Path workDir, String name) {
        // Adds the target id between the base and the purpose, so targets sharing one work dir
        // don't collide: base /opt/iam/work, id t1 and name ws give /opt/iam/work/t1/ws. A
        // relative base is made absolute against the process's current directory.
        return workDir.resolve(target.id()).resolve(name).toAbsolutePath();
    }

    private String buildInfo() {
        // Builds a printable summary of the public parameters only, one "key = value" line each,
        // joined with the platform line separator; with no public parameters the result is an
        // empty string.
        return parameters.entrySet().stream()
            .filter(p -> p.getKey().isPublic())
            .map(p -> p.getKey().systemPropertyKey() + " = " + maskSensitiveValue(p))
            .sorted()
            .collect(Collectors.joining(System.lineSeparator()));
    }

    private String maskSensitiveValue(Map.Entry<ParameterSpec, String> p) {
        // A fixed run of eight asterisks is printed whatever the real value is, so even the length
        // of a sensitive value does not show in the summary.
        return p.getKey().isSensitive() ? "********" : p.getValue();
    }

    private GlobalParameters buildGlobalParameters(Path tempDir) throws ParameterValidationException {
        // The format must be known first, because it decides which resolver interprets the plugin
        // config parameter.
        ConfigFormat configFormat = ParameterParser.parsePluginConfigurationFormat(parameters.get(ParameterSpec.PLUGIN_CONFIG_FORMAT));

        // This switch expression over the ConfigFormat enum has no default, so every constant
        // needs a case; adding a format means adding its resolver here. A null format throws
        // NullPointerException, which build rewraps.
        final Path configPath = switch (configFormat) {
            case XML_FORMAT -> ParameterParser.resolveXMLPluginConfigPath(target.configRoot(),
                    parameters.get(ParameterSpec.PLUGIN_CONFIG));
            case YAML_FORMAT -> ParameterParser.resolveYAMLPluginConfigPath(target.configRoot(),
                    parameters.get(ParameterSpec.PLUGIN_CONFIG));
        };

        // The arguments are positional, so their order has to follow the GlobalParameters
        // constructor.
        return new GlobalParameters(
            parameters.get(ParameterSpec.JAVA_OPTS),
            tempDir,
            ParameterParser.resolvePath(target.configRoot(), parameters.get(ParameterSpec.LICENSE)),
            ParameterParser.resolvePath(target.configRoot(), parameters.get(ParameterSpec.PID_FILE)),
            parameters.get(ParameterSpec.ENVIRONMENT_ID),
            target,
            configPath,
            configFormat,
            buildSensitiveValueConfig(),
            buildIamMode(),
            ParameterParser.safeParseBoolean(parameters, ParameterSpec.DISABLE_ANALYTICS_OVERRIDE)
        );
    }

    /**
     * Accepts only URIs whose scheme is provider or secrets and rebuilds them with the path part
     * resolved against the config root, so a relative location like secrets:conf/values becomes
     * absolute.
     */
    private URI buildSensitiveValueConfig() throws ParameterValidationException {
        // URI.create throws IllegalArgumentException on bad syntax and NullPointerException when
        // the parameter is absent; both leave build as ParameterValidationException.
        URI uri = URI.create(parameters.get(ParameterSpec.SENSITIVE_VALUES_CONFIG));
        // A URI without a scheme gives null here, and a switch on a null String throws
        // NullPointerException instead of reaching the default branch.
        return switch (uri.getScheme()) {
            // Backslashes are turned into forward slashes so a Windows path stays a valid URI: a
            // resolved C:\iam\conf\values becomes secrets:C:/iam/conf/values.
            case "provider", "secrets" -> URI.create(uri.getScheme() + ":" +
                    ParameterParser.resolvePath(target.configRoot(), uri.getSchemeSpecificPart())
                            .toString().replace('\\', '/'));
            default -> throw new ParameterValidationException("Invalid format in parameter value for " +
                    ParameterSpec.SENSITIVE_VALUES_CONFIG + ": " + uri);
        };
    }

    private IamMode buildIamMode() throws ParameterValidationException {
        var value = parameters.get(ParameterSpec.MODE);
        // A missing or empty mode value falls back to DEFAULT instead of failing.
        if (Strings.isNullOrEmpty(value)) {
            return IamMode.DEFAULT;
        }
        // Matching ignores case but not surrounding whitespace, so "default" selects DEFAULT while
        // " default" is rejected with the offending value in the message.
        return Stream.of(IamMode.values())
            .filter(it -> it.name().equalsIgnoreCase(value))
            .findFirst()
            .orElseThrow(() -> new ParameterValidationException("Invalid parameter value for " + ParameterSpec.MODE + ":" + value));
    }

    private LogParameters buildLogging() throws ParameterValidationException {
        // Combines the shared level and label with the three log sections; the audit section may
        // be null.
        return new LogParameters(
            parameters.get(ParameterSpec.LOG_LEVEL),
            parameters.get(ParameterSpec.LOG_LABEL),
            buildMainLog(),
            buildReportingLog(),
            buildAuditLog()
        );
    }

    private MainLogParameters buildMainLog() throws ParameterValidationException {
        // Rotation days go through the positive-integer parser, so zero or negative day counts are
        // rejected there, not here.
        return new MainLogParameters(
            ParameterParser.resolvePath(target.configRoot(), parameters.get(ParameterSpec.LOG_MAIN_DIR)),
            ParameterParser.safeParsePositiveInteger(parameters, ParameterSpec.LOG_MAIN_ROTATE_MAX_DAYS),
            parameters.get(ParameterSpec.LOG_MAIN_PATTERN)
        );
    }

    private StructuredLogParameters buildReportingLog() throws ParameterValidationException {
        return new StructuredLogParameters(
            ParameterParser.resolvePath(target.configRoot(), parameters.get(ParameterSpec.LOG_STRUCTURED_FILE_DIR)),
            ParameterParser.parseUrl(parameters.get(ParameterSpec.LOG_ELASTICSEARCH_URL), "http", "https", "es")
        );
    }

    private AuditLogParameters buildAuditLog() throws ParameterValidationException {
        // With signing disabled the audit section is null and the signing config path is never
        // read, so it only has to be set when signing is on.
        if (!ParameterParser.safeParseBoolean(parameters, ParameterSpec.AUDIT_LOG_SIGNING_ENABLED)) {
            return null;
        }

        return new AuditLogParameters(
            ParameterParser.resolvePath(target.configRoot(), parameters.get(ParameterSpec.AUDIT_LOG_SIGNING_CONFIG))
        );
    }

    private WebServerParameters buildWebServer(Path webServerWorkDir) throws ParameterValidationException {
        // Both connectors may come back null, depending on the connectors list.
        var webServer = new WebServerParameters(
            buildHttpConnector(),
            buildHttpsConnector(),
            webServerWorkDir,
            buildWebserverLogParameters(),
            buildAccessLogParameters()
        );
        // Validation runs on the finished object, not per field, so checks that span both
        // connectors and the log settings can see every value at once.
        ParameterParser.validateWebserverParameters(webServer);
        return webServer;
    }

    private ConnectorParameters buildHttpConnector() throws ParameterValidationException {
        // The connectors parameter is a comma-separated list; without an http entry there is no
        // plain connector and none of its address or port keys are read.
        if (!ParameterParser.csvContainsElement(parameters.get(ParameterSpec.WEB_SERVER_CONNECTORS), "http")) {
            return null;
        }

        // Thread count, header size and compression come from shared keys, so the http and https
        // connectors always get the same values for them.
        return ConnectorParameters.builder()
            .address(parameters.get(ParameterSpec.WEB_SERVER_HTTP_ADDRESS))
            .port(ParameterParser.safeParsePositiveInteger(parameters, ParameterSpec.WEB_SERVER_HTTP_PORT))
            .maxThreads(ParameterParser.safeParsePositiveInteger(parameters, ParameterSpec.WEB_SERVER_MAX_THREADS))
            .maxHttpHeaderSize(ParameterParser.safeParsePositiveInteger(parameters, ParameterSpec.WEB_SERVER_MAX_HTTP_HEADER_SIZE))
            .compression(ParameterParser.safeParseBoolean(parameters, ParameterSpec.WEB_SERVER_COMPRESSION))
            .build();
    }

    private ConnectorParameters buildHttpsConnector() throws ParameterValidationException {
        // Same gate as the http connector but for an https entry; with both entries present both
        // connectors are built.
        if (!ParameterParser.csvContainsElement(parameters.get(ParameterSpec.WEB_SERVER_CONNECTORS), "https")) {
            return null;
        }

        return ConnectorParameters.builder()
            .address(parameters.get(ParameterSpec.WEB_SERVER_HTTPS_ADDRESS))
            .port(ParameterParser.safeParsePositiveInteger(parameters, ParameterSpec.WEB_SERVER_HTTPS_PORT))
            .maxThreads(ParameterParser.safeParsePositiveInteger(parameters, ParameterSpec.WEB_SERVER_MAX_THREADS))
            .maxHttpHeaderSize(ParameterParser.safeParsePositiveInteger(parameters, ParameterSpec.WEB_SERVER_MAX_HTTP_HEADER_SIZE))
            .compression(ParameterParser.safeParseBoolean(parameters, ParameterSpec.WEB_SERVER_COMPRESSION))
            .secureParameters(SecureConnectorParameters.builder()
                .tlsProtocols(ParameterParser.parseTlsProtocols(parameters.get(ParameterSpec.WEB_SERVER_HTTPS_TLS_PROTOCOLS)))
                .cipherSuites(parameters.get(ParameterSpec.WEB_SERVER_HTTPS_TLS_CIPHERS))
                .keyStore(WebServerParameters.secureStore(
                        parameters.get(ParameterSpec.WEB_SERVER_HTTPS_KEYSTORE_TYPE),
                        ParameterParser.resolvePath(target.configRoot(), parameters.get(ParameterSpec.WEB_SERVER_HTTPS_KEYSTORE_FILE)),
                        parameters.get(ParameterSpec.WEB_SERVER_HTTPS_KEYSTORE_PASSWORD)
                ))
                .trustStore(httpsTrustStore())
                .clientAuth(ParameterParser.parseClientAuth(parameters.get(ParameterSpec.WEB_SERVER_HTTPS_CLIENTAUTH)))
                .build()
            )
            .build();
    }

    private SecureStore httpsTrustStore() {
        // The trust store is optional: without a trust store file the result is null and its type
        // and password are never read. The same result also feeds
        // buildClientSslConnectionParameters, so HTTPS client auth and outgoing client connections
        // use one trust store configuration.
        return parameters.get(ParameterSpec.WEB_SERVER_HTTPS_TRUSTSTORE_FILE) == null ? null :
                WebServerParameters.secureStore(
                    parameters.get(ParameterSpec.WEB_SERVER_HTTPS_TRUSTSTORE_TYPE),
                    ParameterParser.resolvePath(target.configRoot(), parameters.get(ParameterSpec.WEB_SERVER_HTTPS_TRUSTSTORE_FILE)),
                    parameters.get(ParameterSpec.WEB_SERVER_HTTPS_TRUSTSTORE_PASSWORD)
        );
    }

    private WebServerLogParameters buildWebserverLogParameters() throws ParameterValidationException {
        // The webserver log is the only caller that supplies console and file level specs.
        return buildLogParameters(
                ParameterSpec.WEB_SERVER_LOG_CONSOLE_ENABLED,
                ParameterSpec.WEB_SERVER_LOG_FILE_ENABLED,
                ParameterSpec.WEB_SERVER_LOG_STRUCTURED_FILE_ENABLED,
                ParameterSpec.WEB_SERVER_LOG_CONSOLE_FORMAT,
                ParameterSpec.WEB_SERVER_LOG_PATTERN,
                ParameterSpec.WEB_SERVER_LOG_DIR,
                ParameterSpec.WEB_SERVER_LOG_FILE_PREFIX,
                ParameterSpec.WEB_SERVER_LOG_FILE_SUFFIX,
                ParameterSpec.WEB_SERVER_LOG_ROTATE_MAX_DAYS,
                Optional.of(ParameterSpec.WEB_SERVER_LOG_CONSOLE_LEVEL),
                Optional.of(ParameterSpec.WEB_SERVER_LOG_FILE_LEVEL)
        );
    }

    private WebServerLogParameters buildAccessLogParameters() throws ParameterValidationException {
        // The access log reuses the webserver's console format key instead of having its own, and
        // passes no level specs.
        return buildLogParameters(
                ParameterSpec.WEB_SERVER_ACCESS_LOG_CONSOLE_ENABLED,
                ParameterSpec.WEB_SERVER_ACCESS_LOG_FILE_ENABLED,
                ParameterSpec.WEB_SERVER_ACCESS_LOG_STRUCTURED_FILE_ENABLED,
                ParameterSpec.WEB_SERVER_LOG_CONSOLE_FORMAT,
                ParameterSpec.WEB_SERVER_ACCESS_LOG_PATTERN,
                ParameterSpec.WEB_SERVER_ACCESS_LOG_DIR,
                ParameterSpec.WEB_SERVER_ACCESS_LOG_FILE_PREFIX,
                ParameterSpec.WEB_SERVER_ACCESS_LOG_FILE_SUFFIX,
                ParameterSpec.WEB_SERVER_ACCESS_LOG_ROTATE_MAX_DAYS,
                Optional.empty(),
                Optional.empty()
        );
    }

    private WebServerLogParameters buildLogParameters(
        ParameterSpec paramConsoleEnabled,
        ParameterSpec paramSimpleFileEnabled,
        ParameterSpec paramStructuredFileEnabled,
        ParameterSpec paramConsoleFormat,
        ParameterSpec paramPattern,
        ParameterSpec paramDirectory,
        ParameterSpec paramPrefix,
        ParameterSpec paramSuffix,
        ParameterSpec paramMaxDays,
        Optional<ParameterSpec> paramConsoleLogLevel,
        Optional<ParameterSpec> paramFileLogLevel
    ) throws ParameterValidationException {
        // File output and directory are read before the builder, because the two validation calls
        // below need them.
        boolean simpleFileEnabled = ParameterParser.safeParseBoolean(parameters, paramSimpleFileEnabled);
        // The directory may be absent; whether that is allowed depends on simpleFileEnabled in the
        // check below.
        Path directory = ParameterParser.resolveNullablePath(target.configRoot(), parameters.get(paramDirectory));
        // A missing prefix or suffix becomes an empty string, so the file name check and the
        // builder never see null.
        String prefix = Strings.nullToEmpty(parameters.get(paramPrefix));
        String suffix = Strings.nullToEmpty(parameters.get(paramSuffix));
        // Both checks run before anything is built, so an enabled file output with no usable
        // directory or name fails early.
        ParameterParser.validateWebserverLogDirectory(simpleFileEnabled, directory);
        ParameterParser.validateWebserverLogFileName(simpleFileEnabled, prefix, suffix);

        var webServerLogBuilder = WebServerLogParameters.builder()
            .simpleFileOutputEnabled(simpleFileEnabled)
            .structuredFileOutputEnabled(ParameterParser.safeParseBoolean(parameters, paramStructuredFileEnabled))
            .consoleOutputEnabled(ParameterParser.safeParseBoolean(parameters, paramConsoleEnabled))
            .consoleFormat(ParameterParser.parseWebServerLogFormat(parameters.get(paramConsoleFormat)))
            .directory(directory)
            .prefix(prefix)
            .suffix(suffix)
            .maxDays(ParameterParser.safeParsePositiveInteger(parameters, paramMaxDays))
            .pattern(ParameterParser.parseWebServerLogPattern(parameters.get(paramPattern)));
        // Level setters are only called when a spec is given; for the access log both Optionals
        // are empty, so its builder keeps whatever level defaults WebServerLogParameters.builder()
        // has.
        paramConsoleLogLevel.ifPresent(consoleLogLevel -> webServerLogBuilder.consoleLogLevel(ParameterParser.parseWebServerLogLevel(parameters.get(consoleLogLevel))));
        paramFileLogLevel.ifPresent(fileLogLevel -> webServerLogBuilder.fileLogLevel(ParameterParser.parseWebServerLogLevel(parameters.get(ParameterSpec.WEB_SERVER_LOG_FILE_LEVEL))));
        return webServerLogBuilder.build();
    }

    private AdminappParameters buildAdmin() throws ParameterValidationException {
        // Only built when the admin module is enabled; besides the base classpath it takes an
        // extension classpath and layout directories, all resolved against the config root.
        return new AdminappParameters(
            ParameterParser.parseUrlPath(parameters.get(ParameterSpec.ADMINAPP_URL_PATH)),
            buildLog4jConfigs(ParameterSpec.ADMINAPP_LOG4J_CONFIGS),
            parameters.get(ParameterSpec.ADMINAPP_APPLICATION_LISTENER),
            ParameterParser.requireValidClasspath(target.configRoot(), parameters.get(ParameterSpec.ADMINAPP_CLASSPATH)),
            ParameterParser.requireValidClasspath(target.configRoot(), parameters.get(ParameterSpec.ADMINAPP_CLASSPATH_EXT)),
            ParameterParser.buildLayoutDirs(target.configRoot(), parameters.get(ParameterSpec.ADMINAPP_LAYOUT_DIRS))
        );
    }

    private LoginappParameters buildLogin(Path layoutWorkDir) throws ParameterValidationException {
        // Only built when the login module is enabled; unlike the other modules it also gets the
        // login-layout work dir and two cookie parsing flags.
        return new LoginappParameters(
            ParameterParser.parseUrlPath(parameters.get(ParameterSpec.LOGINAPP_URL_PATH)),
            buildLog4jConfigs(ParameterSpec.LOGINAPP_LOG4J_CONFIGS),
            parameters.get(ParameterSpec.LOGINAPP_APPLICATION_LISTENER),
            ParameterParser.requireValidClasspath(target.configRoot(), parameters.get(ParameterSpec.LOGINAPP_CLASSPATH)),
            ParameterParser.requireValidClasspath(target.configRoot(), parameters.get(ParameterSpec.LOGINAPP_CLASSPATH_EXT)),
            ParameterParser.buildLayoutDirs(target.configRoot(), parameters.get(ParameterSpec.LOGINAPP_LAYOUT_DIRS)),
            ParameterParser.resolveNullablePath(target.configRoot(), parameters.get(ParameterSpec.LOGINAPP_REST_UI_CUSTOMIZATIONS)),
            ParameterParser.resolveNullablePath(target.configRoot(), parameters.get(ParameterSpec.LOGINAPP_UI_RESOURCE_SETS)),
            layoutWorkDir,
            ParameterParser.safeParseBoolean(parameters, ParameterSpec.LOGINAPP_COOKIES_ALLOWEQUALSINVALUE_ENABLED),
            ParameterParser.safeParseBoolean(parameters, ParameterSpec.LOGINAPP_COOKIES_ALLOWHTTPSEPSINV0_ENABLED)
        );
    }

    private TransactionApprovalParameters buildTransactionApproval() throws ParameterValidationException {
        // Follows the same pattern as the other module builders but has no layout directories.
        return new TransactionApprovalParameters(
            ParameterParser.parseUrlPath(parameters.get(ParameterSpec.TRANSACTION_APPROVAL_URL_PATH)),
            buildLog4jConfigs(ParameterSpec.TRANSACTION_APPROVAL_LOG4J_CONFIGS),
            parameters.get(ParameterSpec.TRANSACTION_APPROVAL_LISTENER),
            ParameterParser.requireValidClasspath(target.configRoot(), parameters.get(ParameterSpec.TRANSACTION_APPROVAL_CLASSPATH)),
            ParameterParser.requireValidClasspath(target.configRoot(), parameters.get(ParameterSpec.TRANSACTION_APPROVAL_CLASSPATH_EXT))
        );
    }

    private ApiPolicyServiceParameters buildApiPolicyService() throws ParameterValidationException {
        // Same shape as the transaction approval section, read from the API policy service's own
        // keys.
        return new ApiPolicyServiceParameters(
            ParameterParser.parseUrlPath(parameters.get(ParameterSpec.API_POLICY_SERVICE_URL_PATH)),
            buildLog4jConfigs(ParameterSpec.API_POLICY_SERVICE_LOG4J_CONFIGS),
            parameters.get(ParameterSpec.API_POLICY_SERVICE_LISTENER),
            ParameterParser.requireValidClasspath(target.configRoot(), parameters.get(ParameterSpec.API_POLICY_SERVICE_CLASSPATH)),
            ParameterParser.requireValidClasspath(target.configRoot(), parameters.get(ParameterSpec.API_POLICY_SERVICE_CLASSPATH_EXT))
        );
    }

    private ServiceContainerParameters buildServiceContainer() throws ParameterValidationException {
        // Shares the admin app's shape, including layout directories, under its own keys.
        return new ServiceContainerParameters(
                ParameterParser.parseUrlPath(parameters.get(ParameterSpec.SERVICE_CONTAINER_URL_PATH)),
                buildLog4jConfigs(ParameterSpec.SERVICE_CONTAINER_LOG4J_CONFIGS),
                parameters.get(ParameterSpec.SERVICE_CONTAINER_APPLICATION_LISTENER),
                ParameterParser.requireValidClasspath(target.configRoot(), parameters.get(ParameterSpec.SERVICE_CONTAINER_CLASSPATH)),
                ParameterParser.requireValidClasspath(target.configRoot(), parameters.get(ParameterSpec.SERVICE_CONTAINER_CLASSPATH_EXT)),
                ParameterParser.buildLayoutDirs(target.configRoot(), parameters.get(ParameterSpec.SERVICE_CONTAINER_LAYOUT_DIRS))
        );
    }

    /**
     * Builds a module's log4j config list: the module's own configs parsed from the given
     * parameter, with the shared main and structured configs put in front when enabled.
     */
    private List<Log4jConfig> buildLog4jConfigs(ParameterSpec parameter) throws ParameterValidationException {
        // The parsed configs are placed in an ArrayList so entries can be prepended whatever list
        // parseLog4jConfigs returns.
        List<Log4jConfig> log4jConfigs = new ArrayList<>(
            ParameterParser.parseLog4jConfigs(target.configRoot(), parameters.get(parameter))
        );
        // Each addFirst pushes earlier entries back, so the checks run in reverse of the final
        // order: with all three enabled and module configs [a], the list ends up [MAIN,
        // STRUCTURED_STDOUT, STRUCTURED_FILE, a].
        if (isLogStructuredFileEnabled()) {
            log4jConfigs.addFirst(Log4jConfig.referencedBy(ParameterVariableSpec.LOG4J_STRUCTURED_FILE));
        }
        if (ParameterParser.safeParseBoolean(parameters, ParameterSpec.LOG_STRUCTURED_STDOUT_ENABLED)) {
            log4jConfigs.addFirst(Log4jConfig.referencedBy(ParameterVariableSpec.LOG4J_STRUCTURED_STDOUT));
        }
        if (ParameterParser.safeParseBoolean(parameters, ParameterSpec.LOG_MAIN_ENABLED)) {
            log4jConfigs.addFirst(Log4jConfig.referencedBy(ParameterVariableSpec.LOG4J_MAIN));
        }
        return log4jConfigs;
    }

    private boolean isLogStructuredFileEnabled() throws ParameterValidationException {
        // An explicit enable flag wins without looking at the URL.
        if (ParameterParser.safeParseBoolean(parameters, ParameterSpec.LOG_STRUCTURED_FILE_ENABLED)) {
            return true;
        }

        // Any Elasticsearch URL that parses to a non-null value also enables the structured file
        // config, so configuring shipping to Elasticsearch implies structured file logging. An
        // invalid URL throws from here as well as from buildReportingLog.
        return ParameterParser.parseUrl(parameters.get(ParameterSpec.LOG_ELASTICSEARCH_URL),
                "http", "https", "es") != null;
    }

    private ClientSslConnectionParameters buildClientSslConnectionParameters() {
        // Client SSL connections reuse the HTTPS trust store settings; with no trust store file
        // this passes null.
        return new ClientSslConnectionParameters(httpsTrustStore());
    }

    private MetricsParameters buildMetrics() {
        // With no metrics port configured the section is null. The lambda ignores the raw value
        // and re-reads the key through the positive-integer parser, so an invalid port fails here,
        // and a null parse result also ends up as null.
        return Optional.ofNullable(parameters.get(ParameterSpec.METRICS_PORT))
            .map(it -> ParameterParser.safeParsePositiveInteger(parameters, ParameterSpec.METRICS_PORT))
            .map(MetricsParameters::new)
            .orElse(null);
    }

    private H2Parameters buildH2() throws ParameterValidationException {
        // Only built when the H2 module is enabled; the JDBC user and password are passed as
        // given, while the data dir and JDBC URL are resolved and parsed.
        return new H2Parameters(
            ParameterParser.parseUrlPath(parameters.get(ParameterSpec.H2_URL_PATH)),
            ParameterParser.resolvePath(target.configRoot(), parameters.get(ParameterSpec.H2_DATA_DIR)),
            ParameterParser.parseJdbcUrl(parameters.get(ParameterSpec.H2_JDBC_URL)),
            parameters.get(ParameterSpec.H2_JDBC_USER),
            parameters.get(ParameterSpec.H2_JDBC_PASSWORD),
            ParameterParser.safeParseBoolean(parameters, ParameterSpec.H2_SKIP_ADMIN_PASSWORD_CHANGE)
        );
    }

    private HealthCheckParameters buildHealthCheck() throws ParameterValidationException {
        // The port stays an empty Optional when HEALTH_PORT is absent; when present it must pass
        // the positive-integer parse, and the address is passed as given, possibly null.
        return new HealthCheckParameters(
            parameters.get(ParameterSpec.HEALTH_ADDRESS),
            Optional.ofNullable(parameters.get(ParameterSpec.HEALTH_PORT))
                .map(it -> ParameterParser.safeParsePositiveInteger(parameters, ParameterSpec.HEALTH_PORT))
        );
    }

}
