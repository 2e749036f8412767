/*
 * Sends Kerberos user settings to the gateway as a KERB_USER command inside a control cookie that
 * is always added to the response. propagateIdentity calls generateControlCookie, which encodes
 * the string from generateCapiCommand. That string is "KERB_USER=" followed by each
 * KerberosUserSpec's part, in list order and separated by commas. For specs yielding parts A and B
 * it is "KERB_USER=A,B" before encoding.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.sso.RestIdentityPropagator;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Propagates identity as Kerberos identity using the backside Kerberos support of the Airlock WAF (6.0 or newer)
 * via the control API.
 *
 * <p>The control cookie (CC) mechanism is used to carry the Kerberos user settings to the Airlock WAF.
 * User settings use the {@code KERB_USER} command.</p>
 */
@Plugin(displayName = "Kerberos Identity Propagator (requires Airlock Gateway)",
        description = "Propagates user information using back-side Kerberos with Airlock WAF." +
                      "<p>This propagator only works together with Airlock Gateway (WAF) 6.0 or later. " +
                      "It uses the Gateway's control API to propagate username and domain.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class KerberosIdentityPropagator implements IdentityPropagator, RestIdentityPropagator {

    private static final String KERBEROS_USER_COMMAND_NAME = "KERB_USER";

    /**
     * Configuration requires at least one entry, which generateCapiCommand relies on when it
     * strips the final separator.
     */
    @PluginListProperty(minElements = 1, optional = false,
            description =
                    "<p>Defines the Kerberos user, that contains the username, the Windows Domain and the Airlock Gateway (WAF) mapping name. " +
                    "Multiple Kerberos user definitions can be sent to the Airlock Gateway if a mapping is specified for each user definition.</p>" +
                    "<p>" +
                    "For each entry, the Kerberos username can be determined based on " +
                    "context data and it can be transformed using various transformation plugins.<br/>" +
                    "The mapping and the domain can be specified in the configuration. The mapping is mandatory if multiple user definitions are configured." +
                    "</p>")
    List<KerberosUserSpec> kerberosUsers;

    /**
     * Used as given as the cookie name; unlike the header propagator, no null check happens here
     * before new Cookie is called.
     */
    @StringProperty(suggestedValues = "AL_CONTROL", defaultValue = "AL_CONTROL",
            optional = true, description = "The name of the Airlock control cookie. The name must match the control cookie name defined in the " +
                                           "Airlock " + "server.")
    String controlCookieName;

    @Override
    public boolean propagateIdentity(Authentee authentee, HttpServletRequest request, HttpServletResponse response,
                                     List<KeyMultiValue> additionalInformationToPropagate, Map<String, Object> parameters)
            throws IdentityPropagatorException {
        Objects.requireNonNull(authentee, "authentee must not be null");
        Objects.requireNonNull(response, "response must not be null");

        // An IdentityPropagatorException thrown by any spec propagates out before the cookie is
        // added, so the response is left untouched.
        final Cookie controlCookie = generateControlCookie(authentee, parameters);

        AuditLogger.log("Setting Kerberos user in Airlock control cookie for identity propagation: " + controlCookie.getName() + " = "
                        + controlCookie.getValue());
        response.addCookie(controlCookie);

        return false;
    }

    /**
     * No path is set on this cookie, unlike the "/" path used by the header propagator.
     */
    private Cookie generateControlCookie(Authentee authentee, Map<String, Object> parameters) throws IdentityPropagatorException {
        return new Cookie(controlCookieName,
                          UrlUtils.urlEncodeCookie(generateCapiCommand(authentee, parameters))
        );
    }

    private String generateCapiCommand(Authentee authentee, Map<String, Object> parameters) throws IdentityPropagatorException {
        final StringBuilder sb = new StringBuilder();

        sb.append(KERBEROS_USER_COMMAND_NAME);
        sb.append('=');

        // Each part is followed by a comma, so the line that drops the last character removes the
        // separator after the final spec.
        for (KerberosUserSpec kerbUserSpec : kerberosUsers) {
            sb.append(kerbUserSpec.getCapiCommandPart(authentee, parameters));
            sb.append(',');
        }

        // drop the trailing separator
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

}
