/*
 * Builds the application's parameter map by layering sources: bundled defaults, then each
 * parameter file in list order, then environment variables, then system properties, with each
 * later source overwriting earlier values for the same ParameterSpec. The merged map then has its
 * variable expressions replaced with the target's instance name, the work directory and the
 * profile name. Last, the sensitive-values setting is given a "provider:" scheme when it has none.
 * Each parameter's key in each source comes from the matching ParameterSpec key method.
 */
package com.taldezo.iam.application.parameters.infrastructure;

import com.taldezo.iam.application.parameters.domain.model.IamProfile;
import com.taldezo.iam.application.parameters.domain.model.IamTarget;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.parameters.domain.model.ParameterVariableSpec;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class ParametersLoader {
    private static final ELogger LOG = ELoggerFactory.getLogger(ParametersLoader.class);

    /**
     * Only these injected sources, never the process's own, are read for the system property and
     * environment layers.
     */
    private final Properties systemProperties;
    private final Map<String, String> environment;

    /**
     * Creates a loader with explicit system properties and environment.
     *
     * @param systemProperties java system properties
     * @param environment      operating system environment variables
     */
    public ParametersLoader(Properties systemProperties, Map<String, String> environment) {
        this.systemProperties = systemProperties;
        this.environment = environment;
    }

    /**
     * Loads config parameters from multiple sources and merges them.
     * The parameter values are taken first from the defaults, then from the config files, then from the environment
     * variables and finally from the system properties.
     *
     * @param target          load target
     * @param parametersFiles file paths in expected order (last wins, null entries are ignored)
     * @return loaded parameters
     */
    public Map<ParameterSpec, String> loadApplicationParameters(IamTarget target, List<Path> parametersFiles) {
        List<Properties> parametersProperties = loadApplicationParametersFiles(parametersFiles);
        return loadApplicationParametersProperties(target, parametersProperties);
    }

    private List<Properties> loadApplicationParametersFiles(List<Path> parametersFiles) {
        // A null path becomes an empty Properties and adds nothing, while a missing or unreadable
        // file stops the load with IllegalStateException.
        return parametersFiles.stream().map(ParametersLoader::loadProperties).toList();
    }

    @VisibleForTesting
    Map<ParameterSpec, String> loadApplicationParametersProperties(
            IamTarget target, List<Properties> parametersProperties) {
        Map<ParameterSpec, String> parameters = mergeApplicationParameters(parametersProperties);
        // Variables are replaced before patching, so the scheme check sees the substituted
        // sensitive-values setting.
        return patchValues(replaceVariables(target, parameters));
    }

    private Map<ParameterSpec, String> mergeApplicationParameters(List<Properties> parametersProperties) {
        // Copied into a HashMap so the following putAll calls can overwrite entries.
        Map<ParameterSpec, String> parameters = new HashMap<>(loadDefaultParameters());
        // parametersMap leaves out absent and disallowed blank values, so a source only overrides
        // the keys it actually sets.
        parametersProperties.forEach(properties ->
                parameters.putAll(parametersMap(ParameterSpec::propertyFileKey, properties::getProperty)));
        parameters.putAll(parametersMap(ParameterSpec::environmentKey, environment::get));
        parameters.putAll(parametersMap(ParameterSpec::systemPropertyKey, systemProperties::getProperty));
        return parameters;
    }

    private static Map<ParameterSpec, String> replaceVariables(
            IamTarget target, Map<ParameterSpec, String> parameters) {
        // Suppliers run only when a value contains the variable's expression, and a missing
        // profile yields an empty string. The work directory is read from the unreplaced map, and
        // Map.ofEntries has no fixed iteration order, so expressions inside the work-dir value may
        // or may not be replaced after it is inserted.
        Map<ParameterVariableSpec, Supplier<String>> replacements = Map.ofEntries(
                Map.entry(ParameterVariableSpec.INSTANCE_NAME,
                        (Supplier<String>) () -> target.instance().name()),
                Map.entry(ParameterVariableSpec.WORK_DIR,
                        (Supplier<String>) () -> parameters.get(ParameterSpec.WORK_DIR)),
                Map.entry(ParameterVariableSpec.PROFILE_NAME,
                        (Supplier<String>) () -> target.profile().map(IamProfile::name).orElse(""))
        );
        Map<ParameterSpec, String> result = new HashMap<>(parameters);
        replacements.forEach(
                (variable, replacement) ->
                        result.replaceAll((parameter, value) ->
                                replace(value, variable.expression(), replacement)));
        return result;
    }

    private static String replace(String input, String pattern, Supplier<String> replacement) {
        if (input.contains(pattern)) {
            return input.replace(pattern, replacement.get());
        } else {
            return input;
        }
    }

    /**
     * Mutates and returns the given map; for example a setting of "vault" becomes
     * "provider:vault", while "secrets:vault" or an empty value is left as it is.
     */
    private static Map<ParameterSpec, String> patchValues(Map<ParameterSpec, String> parameters) {
        String sensitiveValuesConfig = parameters.get(ParameterSpec.SENSITIVE_VALUES_CONFIG);
        if (!Strings.isNullOrEmpty(sensitiveValuesConfig) && !sensitiveValuesConfig.contains(":")) {
            // Values without a scheme are treated as "provider:" values
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Parameter " + ParameterSpec.SENSITIVE_VALUES_CONFIG
                    + " is missing scheme (\"provider:\" or \"secrets:\" prefix): " + sensitiveValuesConfig);
            parameters.put(ParameterSpec.SENSITIVE_VALUES_CONFIG, "provider:" + sensitiveValuesConfig);
        }
        return parameters;
    }

    static Map<ParameterSpec, String> loadDefaultParameters() {
        // Defaults use the same propertyFileKey names as the parameter files.
        return parametersMap(ParameterSpec::propertyFileKey, loadDefaultProperties()::getProperty);
    }

    private static Map<ParameterSpec, String> parametersMap(
            Function<ParameterSpec, String> keyMapper, Function<String, String> valueMapper) {
        // The composed function maps a spec to its source key, then looks that key up.
        return parametersMap(valueMapper.compose(keyMapper));
    }

    private static Map<ParameterSpec, String> parametersMap(Function<ParameterSpec, String> valueMapper) {
        // Every ParameterSpec is probed and the value is looked up twice, once to filter and once
        // to store. Stored values are stripped, so "  x " becomes "x", and a blank value kept for
        // an empty-allowed spec becomes "".
        return Arrays.stream(ParameterSpec.values())
                .filter(param -> filterValue(param, valueMapper.apply(param)))
                .collect(Collectors.toMap(
                        Function.identity(),
                        parameter -> valueMapper.apply(parameter).strip()));
    }

    /**
     * Null is always dropped; a blank value passes only for specs that allow empty values; any
     * non-blank value passes.
     */
    private static boolean filterValue(ParameterSpec parameter, String value) {
        if (value == null) {
            return false;
        }
        if (parameter.isEmptyValueAllowed() && value.isBlank()) {
            return true;
        }
        return !value.isBlank();
    }

    private static Properties loadDefaultProperties() {
        Properties properties = new Properties();
        try (InputStream input =
                     ParametersLoader.class.getResourceAsStream("parameter-defaults.properties")) {
            properties.load(input);
            return properties;
        } catch (IOException e) {
            // The checked IOException is wrapped so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    private static Properties loadProperties(Path propertiesFile) {
        if (propertiesFile == null) {
            return new Properties();
        }

        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(propertiesFile)) {
            properties.load(input);
            return properties;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
