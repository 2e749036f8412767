/*
 * Builds the text of an instance properties file from a bundled template. Each @key@ token is
 * replaced with a commented line holding the parameter's built-in default. For some parameters, a
 * live line follows, holding a default chosen by variant and config format. Built-in defaults come
 * from ParametersLoader.loadDefaultParameters and the chosen ones from getExplicitDefaults; both
 * maps are keyed by the ParameterSpec found for the token text.
 */
package com.taldezo.iam.application.parameters.infrastructure;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.system.config.ConfigFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InstancePropertiesTemplate {

    private static final Pattern PARAMETER_TOKEN = Pattern.compile("@([^@]+)@");
    private static final Pattern ESCAPE = Pattern.compile("[:=]");

    public static String instancePropertiesTemplate(Variant variant, ConfigFormat format) {
        String template = getTemplate();
        Matcher matcher = PARAMETER_TOKEN.matcher(template);
        Map<ParameterSpec, String> implicitDefaults = ParametersLoader.loadDefaultParameters();
        Map<ParameterSpec, String> explicitDefaults = getExplicitDefaults(variant, format);
        return matcher.replaceAll(match -> {
            final String key = matcher.group(1);
            final ParameterSpec parameter = ParameterSpec.ofPropertyFileKey(key);
            // quoteReplacement is needed because the produced text contains backslashes from
            // escaping, which replaceAll would otherwise read as escapes or group references.
            return Matcher.quoteReplacement(getDefaultsString(
                parameter,
                implicitDefaults.get(parameter),
                explicitDefaults.get(parameter)));
        });
    }

    private static String getTemplate() {
        // The resource is looked up relative to ParametersLoader's package; if it is absent,
        // requireNonNull throws NullPointerException before any reading.
        try (InputStream in = Objects.requireNonNull(ParametersLoader.class.getResourceAsStream("instance.properties.template"))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String getDefaultsString(ParameterSpec parameter, String implicitDefault, String explicitDefault) {
        // For key k with built-in value x and chosen value y, the result is "#k = x", then a new
        // line and "k = y", so only the chosen value is active.
        final StringBuilder result = new StringBuilder("#");
        result.append(formatProperty(parameter.propertyFileKey(), implicitDefault));
        if (explicitDefault != null) {
            result.append("\n");
            result.append(formatProperty(parameter.propertyFileKey(), explicitDefault));
        }
        return result.toString();
    }

    private static String formatProperty(String key, String value) {
        // Colons and equals signs are special in properties files, so each gets a backslash: a=b
        // becomes a\=b. A missing value becomes an empty one.
        String escaped = value == null ? "" : ESCAPE.matcher(value).replaceAll("\\\\$0");
        return String.format("%s = %s", key, escaped);
    }

    private static Map<ParameterSpec, String> getExplicitDefaults(Variant variant, ConfigFormat format) {
        final Map<ParameterSpec, String> defaults = new HashMap<>();

        // Docker gets structured output on stdout and a structured console format; every other
        // variant gets structured file logging instead.
        if (variant == Variant.DOCKER) {
            defaults.put(ParameterSpec.LOG_STRUCTURED_STDOUT_ENABLED, "true");
            defaults.put(ParameterSpec.WEB_SERVER_LOG_CONSOLE_FORMAT, "structured");
        } else {
            defaults.put(ParameterSpec.LOG_STRUCTURED_FILE_ENABLED, "true");
        }

        if (format == ConfigFormat.YAML_FORMAT) {
            defaults.put(ParameterSpec.PLUGIN_CONFIG_FORMAT, "yaml");
        }

        return defaults;
    }

    private InstancePropertiesTemplate() {
        throw new AssertionError();
    }

    public enum Variant {
        DEFAULT, DOCKER;
    }

}
