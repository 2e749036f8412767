/*
 * Checks a URI-valued plugin configuration property through chainable validations, each raising a
 * configuration exception tied to that property. The raw string is read once, in the constructor.
 * Each validate method re-parses it through getURI, which reports a missing value or a syntax
 * error before any method-specific check. Every method returns this, so checks run in the order
 * they are chained and stop at the first failure.
 */
package com.taldezo.iam.core.misc.plugin.config.validation;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import lombok.NonNull;

public final class UriPropertyValidator {
    private final String uriField;
    private final String uriDisplayName;
    private final PluginConfiguration config;
    private final ConfigurationEnvironment env;
    private final ConfigurationContext context;
    /**
     * Only a null reader result counts as missing. An empty string is present and goes to the URI
     * parser.
     */
    private final Optional<String> uriString;

    /**
     * Validation service for URI config properties, with possible additional
     * validations.
     * <p>
     * Usage:
     * <pre>{@code
     * uriPropertyValidator(URL_PROPERTY_FIELD, URL_DISPLAY_NAME, config, env, context)
     *      .validateIsUri()
     *      .validateHasHttpsScheme();
     * }</pre>
     * </p>
     *
     * @param uriField    configuration field for the uri property
     * @param displayName uriDisplayName to be used (and quoted) in validation error messages
     * @param config      plugin configuration
     * @param env         plugin environment
     * @param context     plugin deployment context
     * @return the validator for the given uri property
     */
    public static UriPropertyValidator uriPropertyValidator(@NonNull String uriField,
                                                            @NonNull String displayName,
                                                            @NonNull PluginConfiguration config,
                                                            @NonNull ConfigurationEnvironment env,
                                                            @NonNull ConfigurationContext context)
            throws PropertyConfigurationException {
        return new UriPropertyValidator(uriField, displayName, config, env, context);
    }

    private UriPropertyValidator(String uriField,
                                 String uriDisplayName,
                                 PluginConfiguration config,
                                 ConfigurationEnvironment env,
                                 ConfigurationContext context)
            throws PropertyConfigurationException {
        this.uriField = uriField;
        this.uriDisplayName = uriDisplayName;
        this.config = config;
        this.env = env;
        this.context = context;

        // The value is captured once here; all later validations work on this stored string.
        this.uriString = Optional.ofNullable(StringPropertyValueReader.effectiveStringConfigValue(config, uriField, env, context));
    }

    public UriPropertyValidator validateIsUri() throws PropertyConfigurationException {
        // The parsed URI is discarded, because only the exceptions from getURI matter here.
        getURI(); // throws if not valid
        return this;
    }

    public UriPropertyValidator validateIsAbsolute() throws PropertyConfigurationException {
        if (!getURI().isAbsolute()) {
            throw new PropertyConstraintViolationException(uriField, config, env, context,
                "The " + LogUtil.quote(uriDisplayName) + " must be an absolute URI");
        }
        return this;
    }

    public UriPropertyValidator validateIsAbsoluteOrStartsWithSlash() throws PropertyConfigurationException {
        URI uri = getURI();
        if ((!uri.isAbsolute() && !uri.toASCIIString().startsWith("/")) || uri.toASCIIString().startsWith("//")) {
            throw new PropertyConstraintViolationException(uriField, config, env, context,
                "The " + LogUtil.quote(uriDisplayName) + " must be an absolute URI or start with '/'");
        }
        return this;
    }

    public UriPropertyValidator validateHasHttpsScheme() throws PropertyConfigurationException {
        if (!"https".equalsIgnoreCase(getURI().getScheme())) {
            throw new PropertyConstraintViolationException(uriField, config, env, context,
                "The " + LogUtil.quote(uriDisplayName) + " must be a valid URI using https schema");
        }
        return this;
    }

    public UriPropertyValidator validateHasNoQuery() throws PropertyConfigurationException {
        String query = getURI().getQuery();
        if (query != null) {
            throw new PropertyConstraintViolationException(uriField, config, env, context,
                "The " + LogUtil.quote(uriDisplayName) + " must not contain a query part");
        }
        return this;
    }

    public UriPropertyValidator validateHasNoFragment() throws PropertyConfigurationException {
        String fragment = getURI().getFragment();
        // Same rule for "#": any fragment, even an empty one, fails.
        if (fragment != null) {
            throw new PropertyConstraintViolationException(uriField, config, env, context,
                "The " + LogUtil.quote(uriDisplayName) + " must not contain a fragment part");
        }
        return this;
    }

    private URI getURI() throws PropertyConfigurationException {
        // Runs before parsing in every validate method, so a missing value always gives the
        // mandatory-property error, never a syntax error.
        if (uriString.isEmpty()) {
            throw new MandatoryPropertyMissingException(uriField, config, env, context);
        }

        try {
            return new URI(uriString.get());
        } catch (URISyntaxException e) {
            throw new PropertyConstraintViolationException(uriField, config, env, context,
                "The " + LogUtil.quote(uriDisplayName) + " must be a valid URI");
        }
    }
}
