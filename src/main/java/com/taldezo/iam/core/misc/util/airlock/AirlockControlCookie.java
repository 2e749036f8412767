package com.taldezo.iam.core.misc.util.airlock;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.http.Cookie;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.Strings;

/**
 * Collects commands for the WAF and serializes them into one control cookie value, with commands
 * joined by '&', each as NAME=value.
 */
public class AirlockControlCookie {

    // some strings used in the cookie definition string
    private static final int IDLE_TIMEOUT_UNSET = -2;
    private static final Character SEPARATOR = '&';
    private static final String CREDENTIAL_DELIMITER = ",";

    // keywords representing commands included in the cookie
    private static final String CMD_SET_CREDENTIALS = "SET_CREDENTIALS";
    private static final String CMD_ADD_CREDENTIALS = "ADD_CREDENTIALS";
    private static final String CMD_REMOVE_CREDENTIALS = "REMOVE_CREDENTIALS";

    // special flag for roles that keeps the current session ID after log in (normally the session ID
    // changes for authentication).
    private static final String KEEP_ID_FLAG = ":K";

    private String[] setCredentialsSet;
    private String[] addCredentialsSet;
    private String[] removeCredentialsSet;

    // value of the command that replaces/creates the HTTP_BASIC_AUTH envs: the encoded
    // "username:password", optionally followed by "@" and the service
    private String basicAuthHeader;
    private String ntlmIdentityHeader;

    private boolean terminateSession;
    private boolean newSessionId;
    private boolean clearSession;
    private String auditToken;
    private int overallIdleTimeout;
    private String authWorkflow; // CONTINUE | FINAL_RESPONSE

    public static final Charset URL_ENCODING = StandardCharsets.UTF_8;

    /**
     * reset() never clears this list, so GSIDs to terminate survive clearSession().
     */
    private final List<String> gsidsToTerminate = new ArrayList<>();


    public AirlockControlCookie() {

        reset();
    }

    /**
     * Leaves ntlmIdentityHeader, authWorkflow and gsidsToTerminate unchanged.
     */
    private void reset() {

        setCredentialsSet = new String[0];
        addCredentialsSet = new String[0];
        removeCredentialsSet = new String[0];
        basicAuthHeader = null;
        terminateSession = false;
        clearSession = false;
        newSessionId = false;
        auditToken = null;
        overallIdleTimeout = IDLE_TIMEOUT_UNSET;
    }

    /**
     * Sets the credentials for the new session. An empty array sets an unauthenticated session.
     *
     * @param credentials: credentials as array of Strings
     */
    public void replaceCredentials(String[] credentials) {

        Objects.requireNonNull(credentials, "credential array null");
        // Cloned so later changes to the caller's array do not alter the cookie.
        this.setCredentialsSet = credentials.clone();
    }

    public void replaceCredentialsWithKeepSessionId(String[] credentials) {

        Objects.requireNonNull(credentials, "credentials must not be null");
        this.setCredentialsSet = cloneAndAddKeepSessionIdFlag(credentials);
    }

    public void addToSetCredentials(String credential) {

        Objects.requireNonNull(credential, "credential null");
        // Appends one role after the existing ones, keeping their order.
        String[] roles = new String[setCredentialsSet.length + 1];
        System.arraycopy(setCredentialsSet, 0, roles, 0, setCredentialsSet.length);
        roles[roles.length - 1] = credential;
        setCredentialsSet = roles;
    }

    /**
     * Adds the given credentials to the session credentials set.
     *
     * @param credentials: credentials as array of Strings
     */
    public void setAddCredentials(String[] credentials) {

        Objects.requireNonNull(credentials, "credential array null");
        this.addCredentialsSet = credentials.clone();
    }

    public void setAddCredentialsWithKeepSessionId(String[] credentials) {

        Objects.requireNonNull(credentials, "credentials array must not be null");
        this.addCredentialsSet = cloneAndAddKeepSessionIdFlag(credentials);
    }

    private String[] cloneAndAddKeepSessionIdFlag(String[] credentials) {

        // The flag is not doubled: "admin" becomes "admin:K", while "admin:K" stays as is.
        return Stream.of(credentials).map(role -> Strings.CS.appendIfMissing(role, KEEP_ID_FLAG)).toArray(String[]::new);
    }

    /**
     * Removes the given credentials from the session.
     *
     * @param credentials: credentials as set of Strings
     */
    public void setRemoveCredentials(Set<String> credentials) {

        Objects.requireNonNull(credentials, "credential array null");
        // Sorted so the output order does not depend on the set's iteration order.
        removeCredentialsSet = credentials.stream()
                .map(Role::parseRole)
                .map(Role::getRoleName)
                .sorted()
                .toArray(String[]::new);
    }

    public void addBasicAuthHeader(String username, String password, String service, Charset urlEncoding) {

        Objects.requireNonNull(username, "username is null");
        Objects.requireNonNull(password, "password is null");
        // Only "username:password" is URL-encoded with the given charset; the service is appended
        // after "@" unencoded.
        String basicAuthDefinition = UrlUtils.urlEncodeCookie(username + ":" + password, urlEncoding);
        if (service != null) {
            basicAuthDefinition += "@" + service;
        }
        basicAuthHeader = basicAuthDefinition;
    }

    public void addNtlmIdentityHeader(String username, String password, String service) {

        Objects.requireNonNull(username, "username is null");
        Objects.requireNonNull(password, "password is null");
        // Always encoded as ISO-8859-1, independent of URL_ENCODING.
        String ntlmValue = UrlUtils.urlEncodeCookie(username + ":" + password, StandardCharsets.ISO_8859_1);
        if (service != null) {
            ntlmValue += "@" + service;
        }
        ntlmIdentityHeader = ntlmValue;
    }

    public void terminateSession() {

        this.terminateSession = true;
    }

    /**
     * Forces the generation of a new session (and session ID). Note: the environment variables are not preserved.
     */
    public void forceNewSessionId() {

        this.newSessionId = true;
    }

    /**
     * Calling this will discard all session data (i.e. user and audit data)
     * and important session management data (i.e. the executed authentication handlers) of
     * the current session and set a new session id both in einstein and the Airlock WAF.
     */
    public void clearSession() {

        // Once termination is requested, clear is ignored; getCookieValue writes no CLEAR after
        // TERMINATE in either call order.
        if (this.terminateSession) {
            // prevent combination of TERMINATE and CLEAR
            return;

        }
        // Discards credentials, basic auth, audit token, timeout and the new-ID flag set earlier,
        // so those must be set after this call.
        reset();
        this.clearSession = true;
    }

    public void setAuditToken(String auditToken) {

        this.auditToken = auditToken;
    }

    public void setOverallIdleTimeout(int timeout) {

        this.overallIdleTimeout = timeout;
    }

    public void terminateGSID(String gsidToTerminate) {

        gsidsToTerminate.add(gsidToTerminate);
    }

    public List<String> getGsidsToTerminate() {

        // An immutable copy. List.copyOf throws NullPointerException if a null GSID was added.
        return List.copyOf(gsidsToTerminate);
    }

    private void appendSessionCommand(StringBuilder builder, String command) {

        builder.append("SESSION=" + command);
    }

    private void appendCredentials(StringBuilder builder, String[] credentials) {

        for (int i = 0; i < credentials.length; i++) {

            // Each credential and each comma between them are URL-encoded, with no trailing comma.
            builder.append(UrlUtils.urlEncodeCookie(credentials[i]));

            if (i < credentials.length - 1) {
                // the credentials does not end with a comma
                builder.append(UrlUtils.urlEncodeCookie(CREDENTIAL_DELIMITER));
            }
        }
    }

    /**
     * Returns the commands encoded in this object as control cookie string.
     * Commands:
     * SESSION={NEWID|TERMINATE} - force a new session / revoke all credentials and terminate session
     * SESSION[sid:{GSID X}]=TERMINATE - terminate the session X (belonging to the user)
     * CLEAR - resets session data: revokes all credentials, sets new id (e.g. for switching the user)
     * SET_CREDENTIALS=&lt;roles> (roles separated by ",")
     * ADD_CREDENTIALS=&lt;creds add>
     * REMOVE_CREDENTIALS=&lt;creds remove>
     * HTTP_BASIC_AUTH=&lt;HTTP_BASIC_AUTH setting>: serialized value of the HTTP_BASIC_AUTH environment; urlEncoded; may contain
     * credential delimiter ":" (but not urlEncoded there)
     * AUDIT_TOKEN=&lt;audit token>
     * SESSION_TIMEOUT=&lt;overall session idle timeout>
     */
    public String getCookieValue() {

        // TERMINATE suppresses every command in the else branch; NEWID, other-session terminations
        // and AUTH_WORKFLOW are still appended. For example, terminate plus a new ID gives
        // "SESSION=TERMINATE&SESSION=NEWID".
        StringBuilder res = new StringBuilder();

        // if terminate
        if (this.terminateSession) {
            appendSessionCommand(res, "TERMINATE");
        }
        else { // if not terminate
            // if clear the session
            if (this.clearSession) {
                appendSessionCommand(res, "CLEAR");
            }

            // add the credential types that should be defined
            if (setCredentialsSet.length > 0) {
                appendSeparatorIfNeeded(res);
                res.append(CMD_SET_CREDENTIALS + "=");
                appendCredentials(res, setCredentialsSet);
            }

            // add the credentials that should be added
            if (addCredentialsSet.length > 0) {
                appendSeparatorIfNeeded(res);
                res.append(CMD_ADD_CREDENTIALS + "=");
                appendCredentials(res, addCredentialsSet);
            }

            // add the credentials that should be removed
            if (removeCredentialsSet.length > 0) {
                appendSeparatorIfNeeded(res);
                res.append(CMD_REMOVE_CREDENTIALS + "=");
                appendCredentials(res, removeCredentialsSet);
            }

            // replace/set the HTTP_BASIC_AUTH header and session variable (in einstein and WAF sessions)
            if (basicAuthHeader != null) {
                appendSeparatorIfNeeded(res);
                res.append("HTTP_BASIC_AUTH=");
                // Appended as is, because addBasicAuthHeader already encoded it.
                res.append(basicAuthHeader);
            }

            // replace/set the HTTP_NTLM header (only when creating a new Airlock environment for NTLM authentication)
            if (ntlmIdentityHeader != null) {
                appendSeparatorIfNeeded(res);
                res.append("HTTP_NTLM=");
                res.append(ntlmIdentityHeader);
            }

            // audit token
            if (auditToken != null) {
                appendSeparatorIfNeeded(res);
                res.append("AUDIT_TOKEN=");
                res.append(UrlUtils.urlEncodeCookie(auditToken));
            }

            // set overall idle timeout
            if (overallIdleTimeout != IDLE_TIMEOUT_UNSET) {
                appendSeparatorIfNeeded(res);
                res.append("SESSION_TIMEOUT=");
                res.append(overallIdleTimeout);
            }
        }

        // add the new_id command, if set
        if (this.newSessionId) {
            appendSeparatorIfNeeded(res);
            appendSessionCommand(res, "NEWID");
        }

        // add the GSIDs of other sessions to terminate
        appendOtherSessionsToTerminate(res);
        appendAuthWorkflow(res);

        return res.toString();
    }

    private void appendAuthWorkflow(StringBuilder res) {
        if (authWorkflow != null) {
            appendSeparatorIfNeeded(res);
            res.append("AUTH_WORKFLOW=");
            res.append(authWorkflow);
        }
    }

    private void appendSeparatorIfNeeded(StringBuilder res) {

        // Adds a separator only after earlier content, so the value never starts with '&'.
        if (res.length() > 0) {
            res.append(SEPARATOR);
        }
    }

    // appends the GSIDs of the other sessions to terminate to the cookie
    private void appendOtherSessionsToTerminate(StringBuilder res) {

        for (String gsidToTerminate : gsidsToTerminate) {
            appendSeparatorIfNeeded(res);
            res.append("SESSION[sid:");
            res.append(gsidToTerminate);
            res.append(']');
            res.append("=TERMINATE");
        }
    }

    /**
     * Returns a cookie instance with the specified cookie name whose value is the serialization of the commands and
     * data specified in the parameters of this method. Note: the specified cookie may contain sensitive information.
     * E.g., the cookie may contain login credentials or the audit token for a finished session. To protect the user's
     * privacy, the cookie should be considered for deletion (see {@link #clearSession()} if the login is complete.
     *
     * @param cookieName: name of the cookie to generate
     * @return Returns a cookie instance with all the commands to be performed by the Airlock WAF.
     */
    public Cookie getControlCookie(String cookieName) {

        Objects.requireNonNull(cookieName, "cookie name is null");
        // The whole value is URL-encoded again as UTF-8, so parts encoded earlier are encoded
        // twice. setCookieValue removes this outer layer first. Path "/" sends the cookie for
        // every path on the host.
        String value = UrlUtils.urlEncodeCookie(getCookieValue(), URL_ENCODING);
        Cookie result = new Cookie(cookieName, value);
        result.setPath("/");
        return result;

    }

    /*
     * Indicate what action the Airlock WAF should take regarding the authentication workflow
     * - FINAL_RESPONSE: stop the workflow and return the response from einstein to the user
     * - CONTINUE: redirect the user to airlock authentication (if not already on one) or to next einstein URL (AuthSelect/OTP...)
     */
    public void authFlowFinalResponse() {

        this.authWorkflow = "FINAL_RESPONSE";
    }

    public void authFlowContinue() {

        authWorkflow = "CONTINUE";
    }

    // Initializes an AirlockControlCookie from a serialized control cookie value
    @VisibleForTesting
    AirlockControlCookie(String cookieValue) {

        // Does not call reset(), so arrays not set from the value stay null and the getters return
        // Optional.empty() for them.
        setCookieValue(cookieValue);
    }

    /**
     * Decodes the serialized cookie value and sets the credential commands it contains
     * (the opposite of {@link #getCookieValue()} for the credential commands).
     */
    private void setCookieValue(String cookieValue) {

        if (com.google.common.base.Strings.isNullOrEmpty(cookieValue)) {
            return;
        }

        // Outer decoding happens before splitting on '&'; credential lists get a second decode in
        // extractCredentials.
        String decodedCookieValue = UrlUtils.urlDecode(cookieValue, URL_ENCODING);

        for (String s : decodedCookieValue.split(SEPARATOR.toString())) {
            setNameValue(s);
        }
    }

    private void setNameValue(String nameValue) {

        final String[] elements = nameValue.split("=");
        final String name = elements[0];
        final String value = elements[1];

        Objects.requireNonNull(value, "credential value null");

        // Only the three credential commands are read; any other name is ignored.
        if (CMD_SET_CREDENTIALS.equals(name)) {
            replaceCredentials(extractCredentials(value));
        }

        if (CMD_ADD_CREDENTIALS.equals(name)) {
            setAddCredentials(extractCredentials(value));
        }

        if (CMD_REMOVE_CREDENTIALS.equals(name)) {
            setRemoveCredentials(new HashSet<>(Arrays.asList(extractCredentials(value))));
        }
    }

    private String[] extractCredentials(String credentials) {

        // For example, "a,b" gives ["a","b"].
        return UrlUtils.urlDecode(credentials).split(CREDENTIAL_DELIMITER);
    }

    /**
     * Get the credentials to set
     *
     * @return credentials to be set
     */
    public Optional<String[]> getSetCredentials() {

        if (setCredentialsSet == null) {
            return Optional.empty();
        }
        // Cloned so callers cannot modify the internal array.
        return Optional.of(setCredentialsSet.clone());
    }

    /**
     * Credentials to be added to the current set
     *
     * @return credentials to add
     */
    public Optional<String[]> getAddCredentials() {

        if (addCredentialsSet == null) {
            return Optional.empty();
        }
        return Optional.of(addCredentialsSet.clone());
    }

    /**
     * Credentials to be revoked
     *
     * @return credentials to revoke
     */
    public Optional<String[]> getRemoveCredentials() {

        if (removeCredentialsSet == null) {
            return Optional.empty();
        }
        return Optional.of(removeCredentialsSet.clone());
    }

}
