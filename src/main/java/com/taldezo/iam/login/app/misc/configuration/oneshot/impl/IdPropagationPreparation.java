/*
 * Builds the two inputs an identity propagation step needs from a one-shot login context: a list
 * of key/value entries (session id, language, auth plugin, auth time) and a parameter map
 * (username, password, roles, identity details). Values come from the context, the authentee and
 * the target application. Missing values are skipped rather than stored, since Guava's immutable
 * builders reject nulls. prepareParameters also clears the user identity information from the
 * context, so a second call on the same context no longer yields the identity keys.
 */
package com.taldezo.iam.login.app.misc.configuration.oneshot.impl;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.login.app.misc.configuration.targetapps.GenericTargetApplicationBase;
import com.taldezo.iam.login.app.misc.oneshot.OneShotContext;
import com.taldezo.iam.login.app.misc.session.UserIdentityInformation;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class IdPropagationPreparation {

    private final GenericTargetApplicationBase targetApp;


    public IdPropagationPreparation(GenericTargetApplicationBase targetApp) {
        this.targetApp = Preconditions.checkNotNull(targetApp);
    }


    /**
     * @param context OneShotContext
     * @return additional values of the context
     */
    public List<KeyMultiValue> prepareAdditionalValues(OneShotContext context) {
        ImmutableList.Builder<KeyMultiValue> list = ImmutableList.builder();

        // The string helper skips blank values, so an empty or whitespace-only session id adds no
        // GSID entry.
        addIfValueNotEmpty(list, "GSID", context.getSessionId().id());
        addIfValueNotEmpty(list, "LANG", context.getDisplayLanguage().getLanguage());
        addIfValueNotEmpty(list, "AUTH_PLUGIN", context.getAuthPlugin().orElse(null));
        // The instant is turned into epoch milliseconds and goes to the Long overload; an instant
        // one second after the epoch yields the string "1000", while an absent instant becomes
        // null and adds nothing.
        addIfValueNotEmpty(list, "AUTH_TIMESTAMP", context.getAuthInstant().map(Instant::toEpochMilli).orElse(null));

        return list.build();
    }

    /**
     * Unlike the list helper, the map helper only skips null, so empty strings or empty role
     * values returned by the target application are still put into the map.
     */
    public Map<String, Object> prepareParameters(OneShotContext context, Authentee authentee) {
        ImmutableMap.Builder<String, Object> map = ImmutableMap.builder();

        addIfValueNotEmpty(map, "USERNAME", targetApp.getUsernameToPropagate(authentee));
        // An application-specific password for the authentee takes precedence; only when it is
        // absent is the PASSWORD entry of the context's propagation parameter map used.
        Optional<String> configuredPassword = targetApp.getApplicationSpecificPassword(authentee);
        // The if/else puts PASSWORD at most once, which matters because ImmutableMap.Builder fails
        // at build time on duplicate keys.
        if (configuredPassword.isPresent()) {
            addIfValueNotEmpty(map, "PASSWORD", configuredPassword.get());
        } else {
            // A null result here leaves PASSWORD out of the parameters entirely.
            addIfValueNotEmpty(map, "PASSWORD", context.getIdPropagationParameterMap().get("PASSWORD"));
        }
        addIfValueNotEmpty(map, "ROLES", targetApp.getRolesToPropagate(authentee));

        // Add user identity information, then clear it from the context
        Optional<UserIdentityInformation> identityInfo = context.getUserIdentityInformation();
        if (identityInfo.isPresent()) {
            addIfValueNotEmpty(map, "PROVIDED_USERNAME", identityInfo.get().getProvidedUsername().orElse(null));
            addIfValueNotEmpty(map, "CLIENT_CERT_SUBJECT_DN", identityInfo.get().getClientCertSubjectDn().orElse(null));
            // Clearing runs only after both identity values have been read, and only when identity
            // information was present.
            context.clearUserIdentityInformation();
        }
        return map.build();
    }

    private static void addIfValueNotEmpty(ImmutableList.Builder<KeyMultiValue> list, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            list.add(new KeyMultiValue(key, value));
        }
    }

    /**
     * A present Long is converted to its decimal string and handed to the string overload; null
     * adds nothing.
     */
    private static void addIfValueNotEmpty(ImmutableList.Builder<KeyMultiValue> list, String key, Long value) {
        if (value != null) {
            addIfValueNotEmpty(list, key, value.toString());
        }
    }

    private static void addIfValueNotEmpty(ImmutableMap.Builder<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

}
