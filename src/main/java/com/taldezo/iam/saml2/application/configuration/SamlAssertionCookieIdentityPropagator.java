/*
 * Builds a signed SAML2 assertion for an authenticated user and hands it on as an HTTP cookie on
 * the outgoing response. Assertion content, signing and validity come from the SamlAssertionBase
 * settings. The cookie fields added here control only how the serialized assertion is packed into
 * the cookie. A plugin framework fills the fields from annotated properties and checks the
 * encoding scheme through the static validator. At request time propagateIdentity serializes the
 * assertion, URL-encodes it with the configured charset, sets the optional path and domain, and
 * adds the cookie to the response.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.impl.sso.AssertionAttributeSpec;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.sso.RestIdentityPropagator;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.sun.identity.saml2.common.SAML2Exception;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * The class-level annotations describe the plugin to the configuration framework; groupSequence
 * places the cookie group second, between the basic and advanced groups, and only the basic group
 * starts open.
 */
@Plugin(
        description = "Cookie based identity propagator that sets a cookie containing a SAML2 assertion. <p/>" +
                "The assertion contains the \"sender-vouches\" subject confirmation method which can be used by the " +
                "receiver for example for the \"Web Services Security SAML Token Profile\".",
        displayName = "SAML Assertion Cookie Identity Propagator")
@Groups(groupSequence = {"Basic Settings", SamlAssertionCookieIdentityPropagator.COOKIE_SETTINGS, "Advanced Settings",
        "Security Settings"}, openGroups = "Basic Settings")
@NoArgsConstructor
public class SamlAssertionCookieIdentityPropagator extends SamlAssertionBase implements IdentityPropagator, RestIdentityPropagator {

    // Package-private so the class-level @Groups annotation and every @GroupProperty below can
    // refer to the same group label; changing it moves all cookie properties together.
    static final String COOKIE_SETTINGS = "Cookie Settings";
    // Only used at debug level, and each use is guarded so the long assertion strings are built
    // only when debug logging is on.
    private static final ELogger LOG = ELoggerFactory.getLogger(SamlAssertionCookieIdentityPropagator.class);

    // Required property; it is passed unchanged as the cookie name on every propagation, so a
    // clash with another cookie of the same name and path replaces that cookie.
    @StringProperty(
            description =
                    "The name of the cookie used to transport the SAML2 Assertion.<p>" +
                            "Note that only one cookie per cookie path and name can exist. Make sure that this cookie name does not " +
                            "clash with other cookie's names. For example, do not use session cookie names such as \"JSESSIONID\".</p>",
            exampleValues = {"assertionCookie", "medusaAuth"},
            optional = false
    )
    @GroupProperty(groupIdentifier = COOKIE_SETTINGS)
    private String cookieName;

    // Declared default is "/", but propagateIdentity still checks for blank, so an empty or
    // whitespace value leaves the path unset on the cookie.
    @StringProperty(
            description =
                    "The path for which the cookie is set. The path determines where the cookie is sent by the " +
                            "reverse proxy (or browser).<p>" +
                            "If one single assertion cookie is used for all applications, the value \"/\" can be used. If different tickets " +
                            "are used for different applications, the application's path should be used.</p>" +
                            "<p>Note that only one cookie per cookie path and name can exist. Make sure that this cookie name does not " +
                            "clash with other cookie's names. For example, do not use session cookie names such as \"JSESSIONID\".</p>" +
                            "<p>Make sure the configuration flag <i>Interpret Cookie Domains</i> is set in the " +
                            " Airlock Gateway (WAF) configuration. If not, the cookie path is ignored and cookies in the cookie store" +
                            " are sent to any back-end HTTP request of the same session. This also means that there may be only one" +
                            " cookie per cookie name!<br/>" +
                            "It is best to consult the corresponding documentation of the web entry server or reverse proxy" +
                            " to get more accurate information on cookie handling.</p>",
            exampleValues = {"/", "/appl1", "/appl2"},
            optional = true,
            defaultValue = "/"
    )
    @GroupProperty(groupIdentifier = COOKIE_SETTINGS)
    private String cookiePath;

    // No default value, so by default the cookie carries no domain attribute; values such as ".*"
    // or "@host" are passed through as given, with no checks in this class.
    @StringProperty(
            description =
                    "The domain for which the cookie is set. The domain determines where the cookie is sent by the " +
                            "reverse proxy (or browser).<p>" +
                            "Because of security restrictions in browsers (same origin policy) it is usually not possible to set a " +
                            "cookie for a different domain unless the right-most two domain parts (e.g. \"company.example\") are equal to " +
                            "that of the application setting the cookie.<br/>" +
                            "It is possible that there are further restrictions regarding this in browsers. </p>" +
                            "<p>If you are using a HTTP reverse proxy that stores the cookie in its session store (and does not " +
                            "send it to the client), make sure to understand the proxies interpretation of the cookie domain and " +
                            "cookie path.</p>" +
                            "<p>Make sure the configuration flag <i>Interpret Cookie Domains</i> is set in the Airlock Gateway (WAF)" +
                            " configuration. If not the cookie domain is ignored and cookies in the cookie store are sent to any " +
                            "back-end HTTP request of the same session. The cookie path is also ignored meaning that there" +
                            " may be only one cookie per cookie name!<br/>" +
                            "Airlock also supports the following cookie domain values (if the flag <i>Interpret Cookie Domains"
                            + "</i> is set): " +
                            "<ul> " +
                            "<li>The value <code>.*</code> results in cookies being sent to all back-end servers." + " This " +
                            "is especially useful if one authentication ticket is used for multiple back-ends.</li> " +
                            "<li>The value <code>@&lt;fully-qualified-host&gt;</code> results in the cookie " +
                            "being treated as if it were set by the host specified by \"&lt;fully-qualified-host&gt;\". " +
                            "     If using this value, make sure the corresponding mapping also uses the <i>fully qualified</i> " +
                            "hostname.</li></ul>" +
                            "It is best to consult the corresponding documentation of the web entry server or reverse proxy" +
                            " to get more accurate information on cookie handling.</p>" +
                            "<p>If one single assertion cookie is used for all applications, the value \"/\" can be used. If different " +
                            "cookies are used for different applications, the applications path should be used.</p>",
            exampleValues = {"@anotherbackend.com", ".*", "mybackend.com"},
            optional = true
    )
    @GroupProperty(groupIdentifier = COOKIE_SETTINGS)
    private String cookieDomain;

    // Applied on every cookie, so false actively leaves the secure attribute off rather than
    // inheriting it from anywhere.
    @BooleanProperty(
            description =
                    "If set to TRUE the \"secure\"-flag of the cookie is set. <p>If the cookie is marked as secure, the browser " +
                            "(and any HTTP proxy behaving like a browser) should send the cookie only over secure connections. <br/>" +
                            "<b>Caution:</b> If you think that setting this flag makes your application more secure, remember that this " +
                            "flag just \"asks\" the browser to not transmit the cookie over unencrypted connections.</p>",
            optional = true,
            defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = COOKIE_SETTINGS)
    private boolean cookieSecureFlag;

    // Kept as a name and turned into a Charset each time it is needed; allowedValues limits the
    // choices in configuration, and assureConfigConstraints checks the value as a charset.
    @StringProperty(
            description =
                    "Assertions must be URL encoded in order to be suitable as cookie values. This optional property defines the " +
                            "URL encoding scheme to be used.<br/>" +
                            "Make sure that the component receiving the ticket uses the same URL encoding scheme.",
            optional = true,
            defaultValue = "UTF-8",
            allowedValues = {"UTF-8", "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII", "ISO-8859-15"}
    )
    @GroupProperty(groupIdentifier = COOKIE_SETTINGS)
    private String cookieEncodingScheme;
    // Must equal the Java field name above, because the validator looks the property up by this
    // string; renaming the field without this constant would break validation of the encoding
    // scheme.
    private static final String COOKIE_ENCODING_SCHEME_FIELD = "cookieEncodingScheme";

    // Lombok generates a builder over exactly these parameters, so builder callers set base and
    // cookie settings in one place. No checks run here, so a builder-made instance skips the
    // configuration validator and can hold a blank cookie name or an unknown charset name.
    @Builder
    public SamlAssertionCookieIdentityPropagator(String issuer,
                                                 String subjectTemplate,
                                                 String subjectConfirmationMethod,
                                                 String nameIdFormat,
                                                 AssertionAttributeSpec spProvidedId,
                                                 List<AssertionAttributeSpec> attributes,
                                                 int assertionValidityMillis,
                                                 int assertionNotBeforeSkewMillis,
                                                 String xmlSignatureAlgorithm,
                                                 String xmlSignatureDigestMethod,
                                                 File keystoreFile,
                                                 String keystorePassword,
                                                 String signingKeyAlias,
                                                 String signingKeyPassword,
                                                 List<String> audienceRestrictions,
                                                 boolean enableSubjectConfirmation,
                                                 boolean enableAuthnStatement,
                                                 String cookieName,
                                                 String cookiePath,
                                                 String cookieDomain,
                                                 boolean cookieSecureFlag,
                                                 String cookieEncodingScheme) {
        // The first seventeen parameters go to the base class in its constructor order; reordering
        // either parameter list would silently swap settings of the same type, for example the two
        // int timing values.
        super(issuer, subjectTemplate, subjectConfirmationMethod, nameIdFormat, spProvidedId, attributes,
                assertionValidityMillis, assertionNotBeforeSkewMillis, xmlSignatureAlgorithm, xmlSignatureDigestMethod, keystoreFile,
                keystorePassword, signingKeyAlias, signingKeyPassword, audienceRestrictions, enableSubjectConfirmation, enableAuthnStatement);
        // The five cookie settings are stored as given, with no defaults applied; the annotation
        // defaults only take effect when the framework fills the fields.
        this.cookieName = cookieName;
        this.cookiePath = cookiePath;
        this.cookieDomain = cookieDomain;
        this.cookieSecureFlag = cookieSecureFlag;
        this.cookieEncodingScheme = cookieEncodingScheme;
    }

    // Static hook the plugin framework finds through @ConfigurationValidator; it checks only the
    // encoding scheme, so cookie name, path and domain are not checked here.
    @ConfigurationValidator
    public static void assureConfigConstraints(PluginConfiguration config, ConfigurationEnvironment env,
                                               ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        CharsetValidator.validateCharsetProperty(COOKIE_ENCODING_SCHEME_FIELD, config, env, context);
    }

    // Returns no value derived from the assertion; the result reaches the caller only through the
    // cookie added to the response, and failures surface as exceptions.
    @Override
    public boolean propagateIdentity(Authentee authentee, HttpServletRequest request, HttpServletResponse response,
                                     List<KeyMultiValue> additionalInformationToPropagate, Map<String, Object> parameter) throws IdentityPropagatorException {

        // Assigned inside the try so the only checked failure, SAML2Exception, is wrapped in the
        // interface's IdentityPropagatorException with the cause kept.
        String assertion;
        try {
            // The base class builds the assertion from the user plus the extra key/value data and
            // parameters, then it is serialized to an XML string.
            assertion = createSamlAssertion(authentee, additionalInformationToPropagate, parameter).toXMLString(true, true);
        } catch (SAML2Exception e) {
            throw new IdentityPropagatorException("Problem while creating String from assertion", e);
        }
        // Logs the full assertion text, so at debug level the log holds the same content that is
        // sent in the cookie.
        if (LOG.isDebugEnabled()) {
            LOG.debug("propagateIdentity() - SAMLv2 assertion: " + assertion);
        }
        // Cookie values cannot hold raw XML characters such as quotes, spaces or angle brackets,
        // so the assertion is URL-encoded; Charset.forName throws an unchecked exception for a
        // null or unsupported name, which is not converted to IdentityPropagatorException.
        String cookieValue = UrlUtils.urlEncodeCookie(assertion, Charset.forName(cookieEncodingScheme));

        // A new cookie is made on each call; the jakarta Cookie constructor rejects an empty name
        // or one with illegal characters with an IllegalArgumentException.
        Cookie cookie = new Cookie(cookieName, cookieValue);
        // Blank values such as "" or "   " are skipped rather than set, so the cookie then carries
        // no path attribute and the client's default path rules apply.
        if (StringUtils.isNotBlank(cookiePath)) {
            cookie.setPath(cookiePath);
        }
        // Same rule as the path: a blank domain leaves the cookie bound to the host that set it.
        if (StringUtils.isNotBlank(cookieDomain)) {
            cookie.setDomain(cookieDomain);
        }
        // Set on every call, including false, so the flag on the cookie always mirrors the
        // configuration.
        cookie.setSecure(cookieSecureFlag);
        // Cookies added to the response are sent with the response headers, so this must happen
        // before the response is committed for the cookie to reach the client or proxy.
        response.addCookie(cookie);
        if (LOG.isDebugEnabled()) {
            // Reads the values back from the cookie rather than the fields, so the log shows what
            // was actually set; a null path or domain is logged as an empty string, e.g. "path=,
            // domain=".
            StringBuilder logMessage = new StringBuilder()
                    .append("propagateIdentity() - SAMLv2 assertion cookie for identity propagation: ")
                    .append(cookie.getName()).append('=').append(cookie.getValue())
                    .append(", path=").append(cookie.getPath() == null ? "" : cookie.getPath())
                    .append(", domain=").append(cookie.getDomain() == null ? "" : cookie.getDomain())
                    .append(", secure-flag=").append(cookie.getSecure());

            LOG.debug(logMessage.toString());

        }

        // Every path that gets here returns false; the only other outcome of this method is an
        // exception.
        return false;
    }

    // Returns the configured name as stored, without the blank checks applied to path and domain.
    public String getCookieName() {
        return cookieName;
    }

    // Resolves the charset anew on each call, so an unsupported or null stored name throws here
    // just as it does during propagation.
    public Charset getCookieEncodingScheme() {
        return Charset.forName(cookieEncodingScheme);
    }
}
