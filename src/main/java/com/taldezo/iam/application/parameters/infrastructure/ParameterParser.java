/*
 * Static helpers that turn raw parameter strings into typed values and check them. The strings
 * come either from a map keyed by ParameterSpec or are passed in directly. On bad input they throw
 * ParameterValidationException, with a message naming the problem and often the accepted choices.
 * Comma-separated values all go through csvStream, which trims parts and drops empty ones, and
 * relative paths are resolved against the configuration root directory. Some helpers do their work
 * inside stream lambdas and rewrap any RuntimeException, so callers see the validation exception.
 */
package com.taldezo.iam.application.parameters.infrastructure;

import com.taldezo.iam.application.parameters.domain.model.IamConfigRoot;
import com.taldezo.iam.application.parameters.domain.model.Log4jConfig;
import com.taldezo.iam.application.parameters.domain.model.LogFormat;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.parameters.domain.model.ParameterVariableSpec;
import com.taldezo.iam.application.parameters.domain.model.WebServerParameters;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.system.config.ConfigFormat;
import com.taldezo.iam.system.module.IamModule;
import com.google.common.base.Strings;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

final class ParameterParser {

    private static final ELogger LOG = ELoggerFactory.getLogger(ParameterParser.class);
    
    private static final Pattern COMMA_SEPARATOR = Pattern.compile(",");
    private static final String WEBSERVICE_MODULE = "webservice";

    /**
     * These sets are checked with contains, so matching is exact and case-sensitive. Insertion
     * order keeps the choices listed in error messages in the order given.
     */
    private static final Set<String> SUPPORTED_TLS_PROTOCOLS = new LinkedHashSet<>(List.of("SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"));
    private static final Set<String> CLIENT_AUTH_OPTIONS = new LinkedHashSet<>(List.of("NONE", "OPTIONAL_NO_CA", "OPTIONAL", "REQUIRED"));
    private static final Set<String> VALID_WEBSERVER_LOG_LEVELS = new LinkedHashSet<>(List.of("ERROR", "WARN", "INFO", "DEBUG", "TRACE"));
    private static final Set<String> VALID_LOG_FORMAT_TYPES = new LinkedHashSet<>(List.of(LogFormat.SIMPLE.getIdentifier(), LogFormat.STRUCTURED.getIdentifier()));
    private static final Set<String> VALID_CONFIG_FORMAT_TYPES = new LinkedHashSet<>(List.of(ConfigFormat.XML_FORMAT.getIdentifier(), ConfigFormat.YAML_FORMAT.getIdentifier()));

    /**
     * A missing key becomes a NumberFormatException, so both cases share one message. parseInt
     * does not trim, so " 5" fails as well as "abc".
     */
    static int safeParseInteger(Map<ParameterSpec, String> parameters, ParameterSpec paramSpec) throws ParameterValidationException {
        try {
            return Optional.ofNullable(parameters.get(paramSpec))
                .map(Integer::parseInt)
                .orElseThrow(NumberFormatException::new);
        } catch (NumberFormatException e) {
            throw new ParameterValidationException(paramSpec.propertyFileKey() + ": expected a valid integer, instead got: " + parameters.get(paramSpec));
        }
    }

    static int safeParsePositiveInteger(Map<ParameterSpec, String> parameters, ParameterSpec paramSpec) throws ParameterValidationException {
        final int parsedInt = safeParseInteger(parameters, paramSpec);
        // Zero passes; only negative values are rejected.
        if (parsedInt < 0) {
            throw new ParameterValidationException(String.format("%s: integer argument must be non-negative.", paramSpec.propertyFileKey()));
        }
        return parsedInt;
    }

    static boolean safeParseBoolean(Map<ParameterSpec, String> parameters, ParameterSpec paramSpec) throws ParameterValidationException {
        final String boolString = parameters.get(paramSpec);
        // Absent or blank means false. "TRUE" and "False" are accepted, but " true" with a leading
        // space is not blank and fails.
        if (boolString == null || boolString.isBlank()) {
            return false;
        } else if ("true".equalsIgnoreCase(boolString)) {
            return true;
        } else if ("false".equalsIgnoreCase(boolString)) {
            return false;
        } else {
            throw new ParameterValidationException(paramSpec.propertyFileKey() + ": expected boolean (true/false), instead got: " + parameters.get(paramSpec));
        }
    }

    static List<Path> requireValidClasspath(IamConfigRoot configRoot, String classpath) throws ParameterValidationException {
        if (Strings.isNullOrEmpty(classpath)) {
            return List.of();
        }

        // Colons are accepted as classpath separators in addition to commas.
        try {
            return csvStream(classpath.replace(':', ','))
                .map(entry -> requireValidClasspathEntry(configRoot, entry))
                .flatMap(Collection::stream)
                .toList();
        } catch (RuntimeException e) {
            throw new ParameterValidationException(e.getMessage(), e);
        }
    }

    private static List<Path> requireValidClasspathEntry(IamConfigRoot configRoot, String entry) throws ParameterValidationException {
        if (entry.endsWith("/*")) {
            Path directory = resolvePath(configRoot, entry.substring(0, entry.lastIndexOf('/')));
            if (Files.isDirectory(directory)) {
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory, "*.{jar,JAR}")) {
                    return StreamSupport.stream(entries.spliterator(), false)
                        .sorted()
                        .toList();
                } catch (IOException e) {
                    throw new ParameterValidationException("Failed to resolve classpath entry: " + e.getMessage() + System.lineSeparator() + "Expected a directory containing .jar files", e);
                }
            } else {
                LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Classpath entry is not a directory: " + directory);
                return List.of();
            }
        }

        return List.of(resolvePath(configRoot, entry));
    }

    static Path resolveXMLPluginConfigPath(IamConfigRoot configRoot, String path) throws ParameterValidationException {
        Path pluginConfig = resolvePath(configRoot, path);
        // Path.endsWith checks whole name elements, so conf/medusa-configuration.xml passes and
        // conf/old-medusa-configuration.xml does not.
        if (!pluginConfig.endsWith("medusa-configuration.xml")) {
            throw new ParameterValidationException("Plugin configuration file must be named \"medusa-configuration.xml\": " + path);
        }

        return pluginConfig;
    }

    static Path resolveYAMLPluginConfigPath(IamConfigRoot configRoot, String path) throws ParameterValidationException {
        // The XML name rule still applies; the YAML file is its sibling, so
        // conf/medusa-configuration.xml yields configRoot/conf/iam-config.yaml.
        Path xmlPath = resolveXMLPluginConfigPath(configRoot, path);
        return xmlPath.resolveSibling("iam-config.yaml");
    }

    /**
     * The identifier must match one of the two format identifiers exactly before
     * ConfigFormat.parseConfigFormat is called.
     */
    static ConfigFormat parsePluginConfigurationFormat(String configFormat) throws ParameterValidationException {
        if (!VALID_CONFIG_FORMAT_TYPES.contains(configFormat)) {
            throw new ParameterValidationException("Invalid format argument: " + configFormat + System.lineSeparator() + "Expected one of the following options: " + String.join(", ", VALID_CONFIG_FORMAT_TYPES));
        }

        return ConfigFormat.parseConfigFormat(configFormat);
    }

    static List<Log4jConfig> parseLog4jConfigs(IamConfigRoot configRoot, String value) {
        if (Strings.isNullOrEmpty(value)) {
            return List.of();
        }

        return csvStream(value)
            .map(v -> resolveLog4jConfig(configRoot, v))
            .toList();
    }

    private static Log4jConfig resolveLog4jConfig(IamConfigRoot configRoot, String value) {
        // Both the base and the common variable expressions map to a reference to the base
        // configuration; any other entry is a file path resolved against the root.
        if (ParameterVariableSpec.LOG4J_BASE.expression().equals(value) || ParameterVariableSpec.LOG4J_COMMON.expression().equals(value)) {
            return Log4jConfig.referencedBy(ParameterVariableSpec.LOG4J_BASE);
        } else {
            return Log4jConfig.resolvedWith(resolvePath(configRoot, value));
        }
    }

    static Path resolvePath(IamConfigRoot configRoot, String path) {
        // Path.resolve returns an absolute argument unchanged, so absolute values bypass the root.
        return configRoot.directory().resolve(path);
    }

    static Path resolvePath(IamConfigRoot configRoot, Path path) {
        return configRoot.directory().resolve(path);
    }

    @Nullable
    static Path resolveNullablePath(IamConfigRoot configRoot, @Nullable String path) {
        // Null, empty or whitespace-only input gives null; otherwise the untrimmed value is
        // resolved.
        if (Strings.isNullOrEmpty(path == null ? null : path.trim())) {
            return null;
        }
        return resolvePath(configRoot, path);
    }

    static URI parseJdbcUrl(String value) throws ParameterValidationException {
        return parseUrl(value, "jdbc");
    }

    static URI parseUrl(String value, String... allowedSchemes) throws ParameterValidationException {
        if (Strings.isNullOrEmpty(value)) {
            return null; // NOSONAR
        }

        URI url = URI.create(value);
        if (!url.isAbsolute()) {
            throw new ParameterValidationException("URL must be absolute and start with a scheme followed by \"://\" " + url);
        }

        // The scheme comparison is case-sensitive, so an upper-case JDBC scheme fails the jdbc
        // check.
        if (Stream.of(allowedSchemes).noneMatch(url.getScheme()::equals)) {
            throw new ParameterValidationException(
                String.format("URL scheme must be %s: %s", String.join(" or ", allowedSchemes), value)
            );
        }
        return url;
    }

    static String parseUrlPath(String urlPath) throws ParameterValidationException {
        // A null path throws NullPointerException rather than the validation exception.
        if (!Objects.requireNonNull(urlPath).startsWith("/")) {
            throw new ParameterValidationException("URL path must start with \"/\": " + urlPath);
        }
        return urlPath;
    }

    static List<String> parseTlsProtocols(String tlsProtocols) throws ParameterValidationException {
        // Null or empty input gives an empty list, which passes because containsAll of nothing is
        // true.
        final List<String> protocols = csvStream(tlsProtocols).toList();
        if (!SUPPORTED_TLS_PROTOCOLS.containsAll(protocols)) {
            throw new ParameterValidationException("Unsupported TLS protocol configuration: " + tlsProtocols + System.lineSeparator() + "Expected a comma separated list including these protocols: " + String.join(", ", SUPPORTED_TLS_PROTOCOLS));
        }
        return protocols;
    }

    static String parseClientAuth(String clientAuth) throws ParameterValidationException {
        if (!CLIENT_AUTH_OPTIONS.contains(clientAuth)) {
            throw new ParameterValidationException("Unsupported client authentication configuration: " + clientAuth + System.lineSeparator() + "Expected one of the following options: " + String.join(", ", CLIENT_AUTH_OPTIONS));
        }
        return clientAuth;
    }

    static boolean csvContainsElement(@Nullable String csv, String element) {
        // The element is compared with trimmed parts, so "a, b" contains "b".
        return csvStream(csv).anyMatch(it -> it.equals(element));
    }

    static Set<IamModule> parseModules(@Nullable String modulesCsv) throws ParameterValidationException {
        // The warning uses a substring test, while the filter below drops only an entry that is
        // exactly webservice.
        if (modulesCsv != null && modulesCsv.contains(WEBSERVICE_MODULE)) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Change needed: Please remove module \"" + WEBSERVICE_MODULE + "\" because it is no longer supported.");
        }

        try {
            // An unknown identifier throws inside the lambda and is rewrapped with only its
            // message. Duplicate entries collapse in the resulting set.
            return csvStream(modulesCsv)
                .filter(module -> !WEBSERVICE_MODULE.equals(module))
                .<IamModule>map(id ->
                    IamModule.fromIdentifier(id)
                        .orElseThrow(() -> new RuntimeException("Unknown module \"" + id + "\" in modules: " + modulesCsv)))
                .collect(Collectors.toSet());
        } catch (RuntimeException e) {
            throw new ParameterValidationException(e.getMessage());
        }
    }

    static List<Path> buildLayoutDirs(IamConfigRoot configRoot, @Nullable String layoutDirs) {
        // Entries whose resolved path does not exist are dropped without a warning; null gives an
        // empty list.
        return csvStream(layoutDirs)
            .map(p -> resolvePath(configRoot, p))
            .filter(Files::exists)
            .toList();
    }

    static LogFormat parseWebServerLogFormat(String logFormat) throws ParameterValidationException {
        if (!VALID_LOG_FORMAT_TYPES.contains(logFormat)) {
            throw new ParameterValidationException("Invalid format argument: " + logFormat + System.lineSeparator() + "Expected one of the following options: " + String.join(", ", VALID_LOG_FORMAT_TYPES));
        }

        return LogFormat.parseLogFormat(logFormat);
    }

    static void validateWebserverParameters(WebServerParameters webServer) throws ParameterValidationException {
        if (webServer.connectors().isEmpty()) {
            throw new ParameterValidationException("At least one web server connector must be defined.");
        }
    }

    static void validateWebserverLogFileName(boolean fileEnabled, String prefix, String suffix)
        throws ParameterValidationException {
        // Prefix and suffix must be non-null because isBlank is called on them, and they are
        // checked only when file logging is on.
        if (fileEnabled && prefix.isBlank() && suffix.isBlank()) {
            throw new ParameterValidationException("Log file prefix and suffix cannot both be empty.");
        }
    }

    static void validateWebserverLogDirectory(boolean fileEnabled, Path directory) throws ParameterValidationException {
        // Only a null directory is rejected; whether it exists is not checked here.
        if (fileEnabled && directory == null) {
            throw new ParameterValidationException("File logging was enabled, but output directory was not specified.");
        }
    }

    static String parseWebServerLogPattern(String logPattern) throws ParameterValidationException {
        // emptyToNull does not trim, so null and "" are rejected, but a pattern made only of
        // spaces passes.
        final Optional<String> pattern = Optional.ofNullable(Strings.emptyToNull(logPattern));
        if (pattern.isEmpty()) {
            throw new ParameterValidationException("Webserver and access log pattern cannot be empty.");
        }
        return pattern.get();
    }

    static String parseWebServerLogLevel(String logLevel) throws ParameterValidationException {
        try {
            // A null level fails contains. The validation exception thrown here is itself a
            // RuntimeException, so the catch below rewraps it with the fuller message listing the
            // valid levels.
            if (!VALID_WEBSERVER_LOG_LEVELS.contains(logLevel)) {
                throw new ParameterValidationException("Specified string is not a valid webserver log level.");
            }
            return logLevel;
        } catch (RuntimeException e) {
            throw new ParameterValidationException("Invalid or empty webserver log level: " + logLevel + System.lineSeparator() + "Expected one of the following strings: " + String.join(", ", VALID_WEBSERVER_LOG_LEVELS), e);
        }
    }

    private static Stream<String> csvStream(@Nullable String csv) {
        // Example: " a, ,b," gives a and b; null gives an empty stream.
        if (csv == null) {
            return Stream.empty();
        }
        return COMMA_SEPARATOR.splitAsStream(csv)
            .map(String::trim)
            .filter(part -> !Strings.isNullOrEmpty(part));
    }

    private ParameterParser() {
        throw new AssertionError();
    }
}
