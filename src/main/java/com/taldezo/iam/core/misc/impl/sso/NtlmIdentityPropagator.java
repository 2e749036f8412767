/*
 * Tells the front gateway to send an NTLM auth header to the back end, by adding a control cookie
 * to the HTTP response. propagateIdentity resolves the username and password through
 * IdentityPropagatorUtils, using the configured property keys. A blank password is rejected unless
 * empty passwords are allowed, and the password must be encodable in ISO-8859-1. The credentials
 * and optional target mapping are then written into an AirlockControlCookie, which is added to the
 * response under the configured cookie name.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.sso.RestIdentityPropagator;
import com.taldezo.iam.core.misc.util.airlock.AirlockControlCookie;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.LogTypes;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(
        displayName = "NTLM Identity Propagator",
        description = "An identity propagator that instructs the Airlock Gateway (WAF) to send an HTTP " +
                "NTLM auth header to the back-end." +
                "<p>This propagator only works together with Airlock Gateway.  " +
                "It uses the control API to propagate username and password.</p>" +
                "<p><b>Attention:</b> due to a known limitation (AP-27159), only passwords only containing " +
                "characters in the iso-8859-1 character set can be used. Incompatible passwords will result " +
                "in an error.</p>"
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NtlmIdentityPropagator implements IdentityPropagator, RestIdentityPropagator {

    /**
     * Used only for the warning logged when the password cannot be encoded.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(NtlmIdentityPropagator.class);

    /**
     * These three values are used here only to build property descriptions, defaults and examples;
     * they reach the lookup through usernameProperty and passwordProperty.
     */
    private static final String STATIC_PREFIX = "STATIC:";
    private static final String USERNAME_KEY = "@username";
    private static final String PASSWORD_KEY = "@password";

    /**
     * Passed to getControlCookie as the name of the cookie added to the response.
     */
    @StringProperty(
            description = "The name of the Airlock control cookie. The name must match the control cookie name " +
                    "defined in the Airlock server.",
            suggestedValues = "AL_CONTROL",
            optional = true,
            defaultValue = "AL_CONTROL"
    )
    private String controlCookieName;

    @StringProperty(
            description = "<p>The name of the context key holding the username to be used for idenitity propagation.</p>" +
                    "<p>Use the special value \"" + USERNAME_KEY + "\" to use the username the user " +
                    "entered during authentication. </p>" +
                    "<p>Use the prefix \"" + STATIC_PREFIX + "\" to indicate that " +
                    "what follows is the statically configured username to be used for all users. " +
                    "Example: \"STATIC:techaccount\" means that the username \"techaccount\" is used for all users.</p>",
            optional = true,
            defaultValue = USERNAME_KEY,
            exampleValues = {
                    USERNAME_KEY,
                    "db_col_sso_username",
                    STATIC_PREFIX + "techaccount"
            }
    )
    private String usernameProperty;

    @StringProperty(
            description = "<p>The name of the context key holding the password to be used for identity propagation.</p>" +
                    "<p>Use the special value \"" + PASSWORD_KEY + "\" " +
                    "to use the password the user entered during authentication. Note that depending on the " +
                    "authentication scheme, there is no such password (e.g. when using client certificates). </p>" +
                    "<p>Use the special value \"@roles\" to use the user's roles as the password. " +
                    "The roles are represented as comma-separated list " +
                    "(e.g. \"admin,empoloyee,user\").<br>" +
                    "Notice: If there are users with no roles and basic-auth headers with no passwords are accepted " +
                    "by the backend, the property \"Allow Empty Passwords\" must be enabled.</p>" +
                    "<p>Use the prefix \"" + STATIC_PREFIX + "\" to indicate that what follows is " +
                    "the statically configured password to be used for all users. " +
                    "Example: \"STATIC:abcd1234\" means that the password \"abcd1234\" is used for all users.</p>",
            optional = true,
            defaultValue = PASSWORD_KEY,
            exampleValues = {
                    PASSWORD_KEY,
                    "db_col_sso_pwd",
                    "STATIC:abcd1234",
                    "@roles"
            }
    )
    private String passwordProperty;

    /**
     * When false, the default, a null, empty or whitespace-only password stops propagation with an
     * exception; when true, such a password goes on to the encoding check.
     */
    @BooleanProperty(
            defaultValue = "false",
            optional = true,
            description = "If enabled, empty passwords are accepted and propagated. Only enable this option if " +
                    "your backend is able to handle NTLM authentication with empty passwords."
    )
    private boolean allowEmptyPasswords;

    /**
     * Passed unchanged to addNtlmIdentityHeader, including when it is null because it was left
     * unset.
     */
    @StringProperty(
            optional = true,
            description = "The NTLM auth header can be restricted to just one back-end by specifying its name here. " +
                    "If left unset, the NTLM auth header is sent to every back-end having the 'on-behalf' login configured."
    )
    private String targetMappingName;

    /**
     * Reads no fields other than the five configured properties and writes only to the response,
     * always returning false once the cookie is added.
     */
    @SuppressWarnings("squid:S3776")
    @Override
    public boolean propagateIdentity(Authentee authentee, HttpServletRequest request, HttpServletResponse response,
                                     List<KeyMultiValue> additionalInformationToPropagate,
                                     Map<String, Object> parameter)
            throws IdentityPropagatorException {

        // Fails fast with NullPointerException before any lookup; the request is not checked
        // because this method never reads it.
        Objects.requireNonNull(authentee, "authentee must not be null");
        Objects.requireNonNull(response, "response must not be null");

        String username = IdentityPropagatorUtils.getUsernameToPropagate(authentee, parameter,
                usernameProperty, getClass());
        String password = IdentityPropagatorUtils.getPasswordToPropagate(authentee, parameter,
                passwordProperty, getClass());

        // The blank check runs before the encoding check, so a missing password yields the clearer
        // "empty password" error rather than an encoding error.
        if (!allowEmptyPasswords && StringUtils.isBlank(password)) {
            throw new IdentityPropagatorException("No password available to propagate and empty passwords are " +
                    "not allowed by configuration.");
        }

        // A new encoder is created on each call, because a CharsetEncoder is not thread-safe.
        // Example: "café" encodes, since é is in ISO-8859-1, but a password containing "€" does
        // not. The warning and the exception message both leave out the password itself.
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(password)) {
            LOG.warn(LogTypes.PLUGIN_INFO, "User's password cannot be encoded in iso-8859-1, " +
                    "thus cannot be used for backend NTLM.");
            throw new IdentityPropagatorException("User's password contains characters not compatible with " +
                    "backend NTLM.");
        }

        // A fresh cookie per call carries only this user's NTLM header.
        AirlockControlCookie cookie = new AirlockControlCookie();
        cookie.addNtlmIdentityHeader(username, password, targetMappingName);
        // Adds the cookie to the response, so the header only takes effect if the response reaches
        // the client afterwards.
        response.addCookie(cookie.getControlCookie(controlCookieName));
        return false;
    }
}
