/*
 * Turns an LDAP bind failure, given as a result code and a diagnostic message, into an
 * authentication failure result for Active Directory. getDetailedFailure classifies the input:
 * only result code 49 with a non-blank message is inspected, and the message is tested against
 * patterns for the AD "data" subcodes in a fixed order, with the first match winning.
 * getAuthenticationFailure then maps that classification to a result, folding some pairs into a
 * single result, and returns null when nothing applies. The patterns are compiled once and shared
 * as static constants.
 */
package com.taldezo.iam.core.misc.impl.authen.ldap;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.ldap.LdapAuthenticationFailureMapper;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.util.regex.Pattern;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link LdapAuthenticationFailureMapper} implementation for Active Directory. It maps messages contained in an LDAP
 * exception to the matching authentication failure result type.
 */

@Plugin(description = "Maps messages returned in LDAP exceptions (in the case of bind failures) to authentication result types."
        + " Known Active Directory errors are:<br/>" //
        + "<ul>" //
        + "<li>" + "data 525\t- user not found" + "</li>" //
        + "<li>" + "data 52e\t- invalid credentials" + "</li>" //
        + "<li>" + "data 530\t- not permitted to logon at this time" + "</li>" //
        + "<li>" + "data 531\t- not permitted to logon at this workstation" + "</li>" //
        + "<li>" + "data 532\t- password expired" + "</li>" //
        + "<li>" + "data 533\t- account disabled" + "</li>" //
        + "<li>" + "data 701\t- account expired" + "</li>" //
        + "<li>" + "data 773\t- user must reset password" + "</li>" //
        + "<li>" + "data 775\t- user account locked" + "</li>" //
        + "</ul>")
@Builder
@NoArgsConstructor
public class ActiveDirectoryAuthenticationFailureMapper implements LdapAuthenticationFailureMapper {

    private static final ELogger LOG = ELoggerFactory.getLogger(ActiveDirectoryAuthenticationFailureMapper.class);

    /**
     * matches() needs the whole message to fit, so it must contain "DSID-" and later ", data 525,"
     * including the trailing comma; since . does not match line terminators, a message spanning
     * several lines never matches.
     */
    private static final Pattern USER_NOT_FOUND = Pattern.compile("^.*DSID-.*, data 525,.*$");
    private static final Pattern INVALID_CREDS = Pattern.compile("^.*DSID-.*, data 52e,.*$");
    private static final Pattern NOT_PERMITTED_THIS_TIME = Pattern.compile("^.*DSID-.*, data 530,.*$");
    private static final Pattern NOT_PERMITTED_FROM_HERE = Pattern.compile("^.*DSID-.*, data 531,.*$");
    private static final Pattern PASSWORD_EXPIRED = Pattern.compile("^.*DSID-.*, data 532,.*$");
    private static final Pattern ACCOUNT_DISABLED = Pattern.compile("^.*DSID-.*, data 533,.*$");
    private static final Pattern ACCOUNT_EXPIRED = Pattern.compile("^.*DSID-.*, data 701,.*$");
    private static final Pattern MUST_RESET_PASSWORD = Pattern.compile("^.*DSID-.*, data 773,.*$");
    private static final Pattern USER_ACCOUNT_LOCKED = Pattern.compile("^.*DSID-.*, data 775,.*$");

    @Override
    public AuthenticationFailed getAuthenticationFailure(final int code, final String ldapErrorMessage,
            final Authentee authentee) {
        final DetailedFailure failure = getDetailedFailure(code, ldapErrorMessage);
        // Stays null for UNKNOWN and for any classification the chain below does not name, so
        // callers must handle a null result.
        AuthenticationFailed authFailed = null;

        if (failure == DetailedFailure.UNKNOWN) {
            return authFailed;
        }

        if (failure == DetailedFailure.USER_NOT_FOUND) {
            authFailed = AuthenticationFailed.USER_NOT_FOUND.createResult();
        } else if (failure == DetailedFailure.INVALID_CREDENTIALS) {
            authFailed = AuthenticationFailedPassword.PASSWORD_WRONG.createResult();
        } else if (failure == DetailedFailure.PASSWORD_EXPIRED || failure == DetailedFailure.MUST_RESET_PASSWORD) {
            // Expired and must-reset both ask for a password change, and this is the only branch
            // that passes the authentee to the result.
            authFailed = AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResult(authentee);
        } else if (failure == DetailedFailure.NOT_PERMITTED_THIS_TIME) {
            authFailed = AuthenticationFailed.USER_NOT_PERMITTED_AT_THIS_TIME.createResult();
        } else if (failure == DetailedFailure.NOT_PERMITTED_FROM_HERE) {
            authFailed = AuthenticationFailed.USER_NOT_PERMITTED_AT_THIS_CLIENT.createResult();
        } else if (failure == DetailedFailure.ACCOUNT_DISABLED || failure == DetailedFailure.ACCOUNT_EXPIRED) {
            // A disabled account and an expired account are both reported as an invalid user.
            authFailed = AuthenticationFailed.USER_INVALID.createResult();
        } else if (failure == DetailedFailure.ACCOUNT_LOCKED) {
            authFailed = AuthenticationFailed.USER_LOCKED.createResult();
        }
        return authFailed;
    }

    @Override
    public DetailedFailure getDetailedFailure(final int resultCode, final String diagnosticMessage) {
        // Logs every call at debug level, including the raw diagnostic message.
        LOG.debug("getDetailedFailure() - code: " + resultCode + ", Message: " + diagnosticMessage);

        // LDAP result code 49: invalid credentials
        if (resultCode != 49) {
            // Any other result code yields UNKNOWN, whatever the message says.
            return DetailedFailure.UNKNOWN;
        }

        // isBlank also covers null, so a null message yields UNKNOWN instead of failing in the
        // matcher.
        if (StringUtils.isBlank(diagnosticMessage)) {
            return DetailedFailure.UNKNOWN;
        }

        // The checks run in this order and return on the first match; for example, a message with
        // ", data 52e," fails this check, matches the next one and yields INVALID_CREDENTIALS.
        if (USER_NOT_FOUND.matcher(diagnosticMessage).matches()) {
            return DetailedFailure.USER_NOT_FOUND;
        }
        if (INVALID_CREDS.matcher(diagnosticMessage).matches()) {
            return DetailedFailure.INVALID_CREDENTIALS;
        }
        if (PASSWORD_EXPIRED.matcher(diagnosticMessage).matches()) {
            return DetailedFailure.PASSWORD_EXPIRED;
        }

        if (NOT_PERMITTED_THIS_TIME.matcher(diagnosticMessage).matches()) {
            return DetailedFailure.NOT_PERMITTED_THIS_TIME;
        }
        if (NOT_PERMITTED_FROM_HERE.matcher(diagnosticMessage).matches()) {
            return DetailedFailure.NOT_PERMITTED_FROM_HERE;
        }

        if (ACCOUNT_DISABLED.matcher(diagnosticMessage).matches()) {
            return DetailedFailure.ACCOUNT_DISABLED;
        }
        if (ACCOUNT_EXPIRED.matcher(diagnosticMessage).matches()) {
            return DetailedFailure.ACCOUNT_EXPIRED;
        }

        if (MUST_RESET_PASSWORD.matcher(diagnosticMessage).matches()) {
            return DetailedFailure.MUST_RESET_PASSWORD;
        }
        if (USER_ACCOUNT_LOCKED.matcher(diagnosticMessage).matches()) {
            return DetailedFailure.ACCOUNT_LOCKED;
        }
        // A code-49 message whose subcode is none of the nine listed, such as a bare "Invalid
        // Credentials", ends here as UNKNOWN.
        return DetailedFailure.UNKNOWN;
    }
}
