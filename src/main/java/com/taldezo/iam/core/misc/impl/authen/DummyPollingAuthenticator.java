/*
 * Simulates an authenticator whose outcome comes from configuration rather than from checking
 * credentials. The configured state decides the result: PENDING asks the caller to come back
 * later, SUCCESSFUL accepts the caller as the user named in a UserCredential, and FAILED rejects.
 * A cancel credential forces failure whatever the state. Every non-null result then gets context
 * data and the configured authentication method stamped on it before it is returned. The session
 * argument is never read, so the empty session handed out carries nothing between calls.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.authentication.factor.SimpleAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.CancelAuthenticationCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Dummy authenticator that simulates an asynchronous authentication process."
)
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class DummyPollingAuthenticator implements Authenticator {

    /**
     * The configured outcome; when the plugin property is left unset, its declared default is
     * FAILED.
     */
    private enum State {PENDING, SUCCESSFUL, FAILED}

    @EnumProperty(description = "Determines the state of the authentication process.", optional = true, defaultValue = "FAILED")
    private State authenticationState;
    /**
     * Copied into each result both as its method and, through its id, as context data.
     */
    @EnumProperty(description = "The authentication method to be set in the authentication result.", optional = true, defaultValue = "AIRLOCK_2FA")
    private KnownAuthenticationMethods authenticationMethod;

    @Override
    public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
        // The session holds no state, because authenticate never reads it.
        return new EmptyAuthenticationSession();
    }

    @Override
    public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials) throws AuthenticatorException {
        // The state is worked out first, because a cancel can override it. The result is built
        // next, and the metadata is added last so that it lands on whichever result was chosen.
        return addAuthResultMetaData(calculateResult(credentials, calculateState(credentials)));
    }

    /**
     * Starts from the configured state and replaces it with FAILED only for a
     * CancelAuthenticationCredential. A user credential under SUCCESSFUL therefore still succeeds.
     */
    private State calculateState(Credential credentials) {
        State state = authenticationState;
        if (credentials instanceof CancelAuthenticationCredential) {
            state = State.FAILED;
        }
        return state;
    }

    private AuthenticationResult calculateResult(Credential credentials, State state) {
        return switch (state) {
            // A pending result gets no factor info here; only the metadata step initialises it if
            // it is missing.
            case PENDING -> AuthenticationFailed.AUTHENTICATION_PENDING.createResult();
            case SUCCESSFUL -> {
                // Success needs a user name, so any other credential type, even under SUCCESSFUL,
                // falls through to USER_NOT_FOUND.
                if (credentials instanceof UserCredential uc) {
                    yield addFactor(new AuthenticationSuccessful(new AuthenteeImpl(uc.getUserName(), new String[]{"role1", "role2"})));
                }
                yield AuthenticationFailed.USER_NOT_FOUND.createResult();
            }
            // The explicit failure carries the dummy factor marked as not passed, unlike the
            // pending and user-not-found results.
            case FAILED -> addFactor(AuthenticationFailed.UNSPECIFIED.createResult());
            default -> AuthenticationFailed.UNSPECIFIED.createResult();
        };
    }

    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        return LegacyAuthPluginContextValue.DUMMY_POLLING_AUTHENTICATOR;
    }

    /**
     * The null check lets any null result pass through unchanged.
     */
    private AuthenticationResult addAuthResultMetaData(AuthenticationResult result) {
        if (result != null) {
            result.addValueToContextData("authPluginClassName", authPluginClassContextValue().contextValue());
            result.addValueToContextData("authMethodShortDesc", authenticationMethod.getId());
            result.setAuthenticationMethod(authenticationMethod);
            // Runs after the explicit factor info from addFactor, so it only fills in results that
            // have none.
            result.initializeAuthenticationFactorInfoIfNotSet();
        }
        return result;
    }

    private static AuthenticationResult addFactor(AuthenticationResult result) {
        // The factor's success flag is read from the result itself, so one helper serves both the
        // success and the failure branches.
        return result.withAuthenticationFactorInfo(AuthenticationFactorInfo.factorInfo(new SimpleAuthenticationFactor("dummy"), result.authenticationSucceeded()));
    }
}
