/*
 * Configures how a forward location becomes the target URI for identity propagation: allowed-URI
 * regexes gate the location, a mandatory default URI replaces it when it is disallowed or vetoed,
 * and a chain of transformers produces the target. Two static validators run on the configuration.
 * One checks that the default value is a URI, and the other rejects any allowed-URI list in which
 * a pattern fully matches one of a fixed set of external canary URLs, meaning it would permit an
 * open redirect. Lombok generates the builder, the constructors and most getters, and @Singular
 * adds builder methods that add one element at a time.
 */
package com.taldezo.iam.login.application.configuration.location.propagate;

import com.taldezo.iam.core.misc.plugin.config.validation.UriPropertyValidator;
import com.taldezo.iam.login.api.application.configuration.location.propagate.IdentityPropagatorURITransformerConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.RegexListPropertyValueReader;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Maps the request parameter 'Location' to a target URI for identity propagation.
 *
 * @see IdentityPropagatorURITransformerConfig
 */

@Plugin(displayName = "Target URI Resolver",
        description = "Uses the original forward location (extracted from the URI parameter 'Location') to resolve the target URI for identity propagation. <p> "
                + "If the original forward location matches any of the allowed URI patterns, the forward location is "
                + "passed to the chain of URI transformers, where it gets transformed to the target URI to be "
                + "used for identity propagation. If none of the allowed URI pattern matches the forward location, "
                + "the default value is instead passed to the transformation chain. If any of the URI transformers vetoes "
                + "the transformation, the default value is provided as target URI. <p>"
                + "This is typically used to allow or block certain deep links into target applications and to add"
                + " information to the URI like a language parameter.")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TargetURIResolverConfig {

    /**
     * This warning text is embedded in the description of the allowedURIs property below.
     */
    public static final String ALLOWED_FORWARD_LOCATION_PATTERN_SECURITY_WARNING = "<b>Security warning:</b> The provided forward location may contain arbitrary user input!"
            + " It is therefore highly recommended that the configured patterns be as restrictive as possible."
            + " Overly lax patterns like '.*' expose Airlock IAM and the target application"
            + " to severe attacks, e.g.: open redirect, server-side request forgery and injection attacks (SQL, XSS, etc ...). "
            + "Such patterns are therefore not allowed.";

    /**
     * This must equal the name of the defaultValue field, because checkDefaultValue passes it to
     * the validator to locate the property.
     */
    public static final String DEFAULT_VALUE_FIELD = "defaultValue";
    /**
     * The same label is used in the annotation's displayName, in the validator call and in the
     * allowedURIs description, so all three show the same text.
     */
    public static final String DEFAULT_VALUE_DISPLAY_VALUE = "Default Value";
    /**
     * Mandatory; it is used as the transformation input when the location is not allowed and as
     * the result when a transformer vetoes.
     */
    @StringProperty(
            description = "The default URI to be used as input for transformation if the original forward location is not allowed."
                    + " This URI is also used if an URI transformer produces a veto.",
            exampleValues = {"/", "https://domain.com/public"},
            displayName = DEFAULT_VALUE_DISPLAY_VALUE,
            optional = false)
    private String defaultValue;

    /**
     * This is the property name under which checkForOpenRedirects reads the configured patterns,
     * so it must match the allowedURIs field.
     */
    public static final String ALLOWED_URIS_VALUE_FIELD = "allowedURIs";
    @RegexListProperty(
            description = "A list of regular expressions defining the allowed forward locations."
                    + "<br/>"
                    + "If the authentication flow was started using such a location, its value is matched "
                    + "against the specified list of allowed location parameter patterns. "
                    + "If at least one matches, the location parameter is accepted. "
                    + "If not, it is not accepted and the \"" + DEFAULT_VALUE_DISPLAY_VALUE + "\" is used instead."
                    + "<ul>"
                    + "<li>If left empty, any provided location is ignored and the default value is always used.</li>"
                    + "<li>To only allow context relative locations (starting with a slash), the pattern \"/(?!/).*\""
                    + " should be used. The pattern \"/.*\" is <b>not</b> sufficient as it allows URLs starting with \"//\" which can be used to"
                    + " specify an absolute URL including a domain. See also <a href=\"https://docs.example/CVE-2013-2764\">CVE-2013-2764</a>.</li>"
                    + "<li>Note that forward locations provided by Airlock Gateway (WAF) always contain the full URL including protocol and hostname. "
                    + "It is therefore usually necessary to add a pattern for the application specific URLs, e.g. \"https?://example\\.com/my-path/.*\".</li>"
                    + "<li>Note that URLs with any 'User Information' part in front of the host name (for example \"https://user@domain.com/\") are "
                    + "<b>never</b> accepted.</li>"
                    + "<li>" + ALLOWED_FORWARD_LOCATION_PATTERN_SECURITY_WARNING + "</li>"
                    + "<li><b>Security warning:</b> Unescaped dots in URLs match <b>any</b> single character in RegExes. "
                    + "If unescaped dots are used by mistake, this can be exploited for attacks! "
                    + "E.g.: If pattern \"https://subdomain.example.com/.*\" is configured, attackers can register \"subdomain-example.com\" which will be allowed by this pattern.</li>"
                    + "</ul>",
            displayName = "Allowed URIs",
            optional = true,
            exampleElements = {"/appl1/.*\\.html", "https?://domain\\.com/.*", "/(?!/).*"})
    @Singular("allowedURI")
    private List<Pattern> allowedURIs;

    /**
     * These cover absolute http and https URLs and protocol-relative "//" URLs to a foreign host,
     * each with and without a path. A pattern like "/.*" matches "//verifyopenrelay.org" and is
     * rejected, while "/(?!/).*" matches none of the six, because its lookahead forbids a second
     * slash.
     */
    private static final List<String> OPEN_REDIRECTS_CANARIES = List.of(
            "http://verifyopenrelay.org",
            "https://verifyopenrelay.org",
            "//verifyopenrelay.org",
            "http://verifyopenrelay.org/x",
            "https://verifyopenrelay.org/x",
            "//verifyopenrelay.org/x");

    /**
     * The list of transformers that must convert the location parameter to a target URI.
     */
    @PluginListProperty(
            description = "The chain of URI transformers that transform the forward location to the provided target URI.",
            displayName = "URI Transformers",
            optional = true,
            minElements = 1)
    @Singular
    @Getter(AccessLevel.NONE)
    private List<IdentityPropagatorURITransformerConfig> uriTransformers;

    /**
     * This is written by hand, because the Lombok getter is suppressed, so the accessor is named
     * getURITransformers rather than getUriTransformers.
     */
    public List<IdentityPropagatorURITransformerConfig> getURITransformers() {
        return uriTransformers;
    }

    @ConfigurationValidator
    public static void checkDefaultValue(PluginConfiguration config,
                                         ConfigurationEnvironment env,
                                         ConfigurationContext context,
                                         Environment validationEnvironment)
            throws ConfigurationException {
        // Reports a violation on the defaultValue property, under its display name, when the
        // configured value is not a valid URI.
        UriPropertyValidator.uriPropertyValidator(DEFAULT_VALUE_FIELD, DEFAULT_VALUE_DISPLAY_VALUE, config, env, context)
                .validateIsUri();
    }

    @ConfigurationValidator
    public static void checkForOpenRedirects(PluginConfiguration config,
                                             ConfigurationEnvironment env,
                                             ConfigurationContext context,
                                             Environment validationEnvironment)
            throws ConfigurationException {
        // Reads the effective configured regex strings for allowedURIs rather than compiled
        // patterns, so they can be tested with String.matches below.
        List<String> allowedURIs = RegexListPropertyValueReader.effectiveRegexListConfigValue(
                config, ALLOWED_URIS_VALUE_FIELD, env, context
        );
        // A single offending pattern is enough to reject the whole list with a violation attached
        // to the allowedURIs property.
        if (isOpenRedirectAllowed(allowedURIs)) {
            throw new PropertyConstraintViolationException(
                    ALLOWED_URIS_VALUE_FIELD, config, env, context,
                    "The configured list of allowed URIs allows access to any domain (\"open redirect\"), "
                            + "thus potentially allowing access to unsafe sites.");
        }
    }

    private static boolean isOpenRedirectAllowed(List<String> allowedURIs) {
        // String.matches requires the regex to match the entire canary, so
        // "https?://domain\\.com/.*" passes while ".*" fails; an empty list yields false and is
        // accepted.
        return allowedURIs.stream().anyMatch(
                allowedURI -> OPEN_REDIRECTS_CANARIES.stream().anyMatch(
                        canary -> canary.matches(allowedURI)));
    }
}
