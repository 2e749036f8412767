package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.authen.Authentee;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Result of an authentication operation without actual IdP processing.
 */
public abstract class AuthenticationResult implements Serializable {
    /**
     * Context-data key constant; nothing in this class reads or writes it.
     */
    public static final String USERNAME_CONTEXT_KEY = "username";
    /**
     * Context data allows to set additional data from out of the plug-in in order to further provide information to later processing steps.
     */
    private final Map<String, Object> contextDataContainer = new HashMap<>();
    private AuthenticationMethod authenticationMethod;
    /**
     * Empty means no factor info was ever set, and that is what MissingAuthenticationFactorInfo
     * reports. Both initializeAuthenticationFactorInfoIfNotSet and clearAuthenticationFactorInfo
     * store emptyFactor(), so after either call this is never empty again.
     */
    private Optional<AuthenticationFactorInfo> authenticationFactorInfo = Optional.empty();

    protected AuthenticationResult() {
        // nothing to do
    }

    /**
     * Was the authentication operation successful.
     */
    public abstract boolean authenticationSucceeded();

    public Optional<AuthenticationSuccessful> getSuccessfulResult() {
        // Returns empty for every other subclass instead of throwing, unlike
        // asSuccessfulAuthResult.
        return this instanceof AuthenticationSuccessful authenticationSuccessful ? Optional.of(authenticationSuccessful) : Optional.empty();
    }

    public AuthenticationFailed asFailedAuthResult() {
        if (this instanceof AuthenticationFailed authenticationFailed) {
            return authenticationFailed;
        }
        // The message names the concrete class, so a wrong cast shows which result type arrived.
        throw new ViolationException("Authentication result is no failed authentication result: " + this.getClass().getName());
    }

    public AuthenticationSuccessful asSuccessfulAuthResult() {
        if (this instanceof AuthenticationSuccessful authenticationSuccessful) {
            return authenticationSuccessful;
        }
        throw new ViolationException("Authentication result is no successful authentication result: " + this.getClass().getName());
    }

    /** @return True if the current authentication result is equal to the provided result type */
    public boolean isOfType(AuthenticationResultType type) {
        // The base implementation matches no type and returns false for every argument.
        return false;
    }

    /**
     * Is more authentication steps required.
     */
    public boolean requiresMoreSteps() {
        return false;
    }

    /** last used token, if known (e.g. from the user input) */
    public String getLastUsedToken() {
        return null;
    }

    /**
     * @return the authentication object
     */
    public abstract Authentee getAuthentee();

    /**
     * Discouraged method. Please try to get rid of context data in the authentication result by adding needed data to the underlying Authentee.
     * @return the container used to share data between the authentication plugin and following steps
     */
    public Map<String, Object> getContextDataContainer() {
        // Returns the live map, so changes made through it are visible to every later reader of
        // this result.
        return contextDataContainer;
    }

    /**
     * Discouraged method. Please try to get rid of context data in the authentication result by adding needed data to the underlying Authentee or result with custom failure.
     */
    public void addValueToContextData(String name, Object value) {
        // Only the name is checked. Null values are stored as given, and reusing a name overwrites
        // the earlier value.
        if (name == null) {
            throw new IllegalArgumentException("name null");
        }
        contextDataContainer.put(name, value);
    }

    /**
     * Optional.of rejects null with a NullPointerException. Returns this for chaining.
     */
    public AuthenticationResult withAuthenticationFactorInfo(AuthenticationFactorInfo factorInfo) {
        this.authenticationFactorInfo = Optional.of(factorInfo);
        return this;
    }

    public void initializeAuthenticationFactorInfoIfNotSet() {
        if (this.authenticationFactorInfo.isEmpty()) {
            this.authenticationFactorInfo = Optional.of(AuthenticationFactorInfo.emptyFactor());
        }
    }

    public Optional<AuthenticationFactorInfo> getAuthenticationFactorInfo() {
        return authenticationFactorInfo;
    }

    /**
     * Stores emptyFactor() rather than Optional.empty(), so a cleared result is not reported as
     * missing factor info.
     */
    public void clearAuthenticationFactorInfo() {
        this.authenticationFactorInfo = Optional.of(AuthenticationFactorInfo.emptyFactor());
    }

    @Override
    public String toString() {
        return "Authentication " + (authenticationSucceeded() ? "succeeded" : "failed");
    }

    /**
     * Gets a user-friendly description of the outcome of the authentication attempt value.
     */
    public String getDescription() {
        final String res;
        if (authenticationSucceeded()) {
            res = "login successful";
        } else if (requiresMoreSteps()) {
            res = "more login steps required";
        } else {
            // Any result that neither succeeded nor needs more steps must be an
            // AuthenticationFailed here, or this cast throws ClassCastException.
            res = "login failed: " + ((AuthenticationFailed) this).getType();
        }
        return res + getAuthMethodShortDesc();
    }

    public String getAuthMethodShortDesc() {
        // The value under "authMethodShortDesc" must be a String, or the cast throws. A missing or
        // blank value adds nothing; "TOTP" gives " (authentication method: TOTP)".
        String authMethodShortDesc = (String) getContextDataContainer().get("authMethodShortDesc");
        return StringUtils.isBlank(authMethodShortDesc) ? "" : " (authentication method: " + authMethodShortDesc + ")";
    }

    public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return authenticationMethod;
    }

}
