/*
 * Propagates a user's identity to back-ends as HTTP Basic credentials by placing an instruction in
 * the Airlock control cookie instead of setting the header directly. propagateIdentity resolves
 * the username and password from the authentee and the parameter map according to the configured
 * property strings. It rejects a blank password unless empty passwords are allowed. It then adds a
 * basic-auth entry to a new AirlockControlCookie and writes that cookie to the response under the
 * configured name. The configured encoding is turned into a Charset on every call, and a static
 * configuration validator checks that property beforehand.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.sso.RestIdentityPropagator;
import com.taldezo.iam.core.misc.util.airlock.AirlockControlCookie;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of {@link IdentityPropagator} using the control cookie mechanism of Airlock Gateway.
 * <p></p>
 * The identity is propagated by using a HTTP basic auth header.
 * <p></p>
 * This plugin only works together with an Airlock Gateway, since it uses the control API.
 */
@Plugin(description = "An identity propagator that instructs the Airlock Gateway (WAF) to send an HTTP Basic Auth header to the back-end." +
        "<p>This propagator only works together with Airlock Gateway (WAF). It uses the control API to propagate username and password.</p>",
        displayName = "HTTP Basic Auth Identity Propagator")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class HttpBasicAuthIdentityPropagator implements IdentityPropagator, RestIdentityPropagator {

    /**
     * The three keywords appear in the defaults, examples and help text of the username and
     * password properties; the configured strings themselves are interpreted by
     * IdentityPropagatorUtils.
     */
    private static final String STATIC_PREFIX = "STATIC:";
    private static final String USERNAME_KEY = "@username";
    private static final String PASSWORD_KEY = "@password";

    /**
     * Name under which the control cookie is rendered and added to the response; defaults to
     * AL_CONTROL.
     */
    @StringProperty(
            description = "The name of the Airlock control cookie. The name must match the control cookie name defined in the Airlock server.",
            suggestedValues = "AL_CONTROL",
            optional = true,
            defaultValue = "AL_CONTROL"
    )
    private String controlCookieName;

    /**
     * Not a username itself but a selector: a keyword, a STATIC: prefixed literal or a context
     * data field name, passed as is to getUsernameToPropagate.
     */
    @StringProperty(
            description = "<p>The username to be used for identity propagation." +
                    "</p>Possible values are:<ul>" +
                    "<li>The special keyword \"<code>"+ USERNAME_KEY + "</code>\" to use the effective username of the authenticated user.</li>" +
                    "<li>The prefix \"<code>"+ STATIC_PREFIX + "...</code>\" to use a fixed value every time. " +
                    "The part after the prefix \""+ STATIC_PREFIX + "\" is used for all users.<br/>" +
                    "For example: \"<code>"+ STATIC_PREFIX + "techaccount</code>\" means that the username \"<code>techaccount</code>\" is used for all users." +
                    "<li>The name of a context data field read from persistency (for example \"<code>context_data</code>\")." +
                    " Make sure to also configure the same value in the persister.</li>" +
                    "</ul>",
            optional = true,
            defaultValue = USERNAME_KEY,
            exampleValues = {USERNAME_KEY, STATIC_PREFIX + "techaccount", "context_data", "userPrincipalName"}
    )
    private String usernameProperty;


    /**
     * Same selector scheme as usernameProperty, resolved by getPasswordToPropagate; the result is
     * checked for blankness before use.
     */
    @StringProperty(
            description = "<p>The name of the context key holding the password to be used for identity propagation." +
                    " It only works if the password is stored in the session ticket" +
                    " (must be activated in the Security Settings).</p>" +
                    "Possible values are:<ul>" +
                    "<li>The special keyword \"<code>" + PASSWORD_KEY + "</code>\" to use the password the user entered during authentication." +
                    "<br/>Note that depending on the authentication scheme, there is no such password " +
                    "(e.g. when using client certificates).</li>" +
                    "<li>The special keyword \"<code>@roles</code>\" to use the user's roles as the password." +
                    " The roles are represented as comma-separated list (e.g. \"admin,empoloyee,user\").<br>" +
                    "Notice: If there are users with no roles and basic-auth headers with no passwords" +
                    " are accepted by the backend, the property \"Allow Empty Passwords\" must be enabled.</li>" +
                    "<li>The prefix \"<code>" + STATIC_PREFIX + "...</code>\" to use a fixed value every time. " +
                    "The part after the prefix \"" + STATIC_PREFIX + "\" is used for all users.<br/>For example: \"<code>"
                    + STATIC_PREFIX + "techpwd</code>\" means that the password \"<code>techpwd</code>\" is used for all users.<li>" +
                    "The name of a context data field read from persistency (for example \"<code>context_data</code>\")." +
                    " Make sure to also configure the same value in the persister.</li>" +
                    "</ul>",
            optional = true,
            defaultValue = PASSWORD_KEY,
            exampleValues = {PASSWORD_KEY, STATIC_PREFIX + "techpwd", "@roles", "context_data", "userPrincipalName"}
    )
    private String passwordProperty;

    /**
     * Only consulted for blank passwords; a non-blank password is propagated regardless of this
     * flag.
     */
    @BooleanProperty(
            description = "If enabled, empty passwords are accepted and propagated. Only enable this option if your backend is able to handle such basic-auth headers.",
            defaultValue = "false",
            optional = true
    )
    private boolean allowEmptyPasswords;

    /**
     * Converted with Charset.forName on each request, so a name that reaches that call unchecked
     * fails there with an unchecked exception instead of an IdentityPropagatorException.
     */
    @StringProperty(
            description = "The encoding used for the basic auth header values." +
                    " The default is to use UTF-8, but certain webservers might expect ISO-8859-1.",
            optional = true,
            defaultValue = "UTF-8",
            suggestedValues = {"UTF-8", "ISO-8859-1", "ISO-8859-15"}
    )
    private String encoding;

    /**
     * Repeats the name of the encoding field and is the key handed to the charset validator, so
     * the two have to stay in step when either is renamed.
     */
    private static final String ENCODING_FIELD = "encoding";

    /**
     * Passed straight to addBasicAuthHeader as the mapping restriction; no check is made here for
     * an empty or unset value.
     */
    @StringProperty(
            description = "The basic auth header can be restricted to just one back-end by specifying its name here. "+
               "If left unset, the basic auth header is sent to every back-end having the 'on-behalf' login configured.",
            optional = true)
    private String targetMappingName;

    /**
     * Static hook that works on the plugin configuration instead of an instance, so it only sees
     * configured values; its single check on the encoding property is delegated to
     * CharsetValidator.
     */
    @ConfigurationValidator
    public static void assureConfigConstraints(PluginConfiguration config, ConfigurationEnvironment env,
                                               ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        CharsetValidator.validateCharsetProperty(ENCODING_FIELD, config, env, context);
    }

    @Override
    public boolean propagateIdentity(Authentee authentee, HttpServletRequest request, HttpServletResponse response,
                                     List<KeyMultiValue> additionalInformationToPropagate, Map<String, Object> parameter)
            throws IdentityPropagatorException {
        // Fails fast with a named NullPointerException; request is neither checked nor used, and
        // parameter is forwarded to the resolvers without a null check.
        Objects.requireNonNull(authentee, "authentee must not be null");
        Objects.requireNonNull(response, "response must not be null");

        // Both values are resolved before any cookie work, so a resolution failure leaves the
        // response untouched.
        String username = IdentityPropagatorUtils.getUsernameToPropagate(authentee, parameter, usernameProperty, getClass());
        String password = IdentityPropagatorUtils.getPasswordToPropagate(authentee, parameter, passwordProperty, getClass());
        // isBlank treats null, the empty string and whitespace-only text alike: with the flag off,
        // a password of "  " is rejected, while with it on the same value is propagated unchanged.
        // The username gets no such check.
        if (!allowEmptyPasswords && StringUtils.isBlank(password)) {
            throw new IdentityPropagatorException("No password available to propagate and empty passwords are not allowed by configuration.");
        }

        // A fresh cookie per call; the basic-auth entry is added first, so it is in place when
        // getControlCookie renders the cookie for the response.
        AirlockControlCookie cookie = new AirlockControlCookie();
        cookie.addBasicAuthHeader(username, password, targetMappingName, Charset.forName(encoding));
        response.addCookie(cookie.getControlCookie(controlCookieName));

        // The only return, reached after the cookie is added; every failure path leaves by
        // exception instead.
        return false;
    }
}
