/*
 * Maps the message text of a failed LDAP bind to a failure result by searching it,
 * case-sensitively, for up to four configured snippets. getAuthenticationFailure and
 * getDetailedFailure run the same checks in the same order: password change, credential inactive,
 * user invalid, then user locked. In each, the first configured snippet found in the message
 * decides the outcome. Unset or empty snippets are skipped, and a blank message or no match yields
 * null from the first method and UNKNOWN from the second.
 */
package com.taldezo.iam.core.misc.impl.authen.ldap;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.ldap.LdapAuthenticationFailureMapper;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * A generic LDAP authentication error mapper which compares the LDAP error message with mapping items specified as configuration.
 */
@Plugin(
        displayName = "Generic LDAP Authentication Failure Mapper",
        description = "Maps messages returned in LDAP exceptions (in the case of bind failures) to authentication result types." +
                " Known Active Directory error message snippets are:" +
                "<ul>" +
                "<li>data 525\t- user not found</li>" +
                "<li>data 52e\t- invalid credentials</li>" +
                "<li>data 530\t- not permitted to logon at this time</li>" +
                "<li>data 531\t- not permitted to logon at this workstation</li>" +
                "<li>data 532\t- password expired</li>" +
                "<li>data 533\t- account disabled</li>" +
                "<li>data 701\t- account expired</li>" +
                "<li>data 773\t- user must reset password</li>" +
                "<li>data 775\t- user account locked</li>" +
                "</ul>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GenericLdapAuthenticationFailureMapper implements LdapAuthenticationFailureMapper {

    /**
     * Snippet checked first, so it wins over any other configured snippet that also appears in the
     * message; null or empty turns this check off.
     */
    @StringProperty(
            description = "If defined, the string specified in this property is compared against the exception message"
                    + " returned when authentication fails. "
                    + "If the exception message contains the string specified here, "
                    + "the authentication result is PASSWORD_CHANGE_ENFORCED (rather than PASSWORD_WRONG)."
                    + "<p>For the Microsoft Active Directory, the value \"data 773\" has proven to be a good value.</p>",
            exampleValues = "data 773", optional = true)
    private String passwordChangeEnforced;

    /**
     * Checked last of the four, so a message that also contains any of the other configured
     * snippets maps to that earlier result instead.
     */
    @StringProperty(description = "If defined, the string specified in this property is compared against the " +
            "exception message returned when authentication fails. " +
            "If the exception message contains the string specified here, " +
            "the authentication result is USER_LOCKED (rather than PASSWORD_WRONG).", exampleValues = "data 775",
            optional = true)
    private String userLocked;

    /**
     * Checked third, after the password-change and credential-inactive snippets and before the
     * user-locked snippet.
     */
    @StringProperty(description = "If defined, the string specified in this property is compared against the " +
            "exception message returned when authentication fails. " +
            "If the exception message contains the string specified here, " +
            "the authentication result is USER_INVALID (rather than PASSWORD_WRONG)." +
            "<p>For the Microsoft Active Directory, the value \"data 701\" has proven to be a good value.</p>",
            exampleValues = "data 701", optional = true)
    private String userInvalid;

    /**
     * Checked second, ahead of the user-invalid and user-locked snippets.
     */
    @StringProperty(description="If defined, the string specified in this property is compared against the " +
            "exception message returned when authentication fails. " +
            "If the exception message contains the string specified here, " +
            "the authentication result is CREDENTIAL_INACTIVE (rather than PASSWORD_WRONG)." +
            "<p>For the Microsoft Active Directory, the value \"data 530\" has proven to be a good value.</p>",
            exampleValues = "data 730", optional = true)
    private String credentialInactive;


    /**
     * Map LDAP authentication failures.
     *
     * @param code               LDAP result code
     * @param ldapErrorMessage   LDAP error message (as string)
     * @param authentee the Authentee related with this message.
     * @return mapped AuthenticationFailed or null if cannot be mapped or ldapErrorMessage is blank
     */
    @Override
    public AuthenticationFailed getAuthenticationFailure(int code, String ldapErrorMessage, Authentee authentee) {

        // A null or whitespace-only message leaves nothing to search, so mapping stops here before
        // any snippet is consulted.
        if (StringUtils.isBlank(ldapErrorMessage)) {
            return null;
        }
        // The isNotEmpty guard matters because String.contains("") is true for every message, so
        // an empty snippet would map all failures here; a null snippet would make contains throw
        // NullPointerException.
        if (StringUtils.isNotEmpty(passwordChangeEnforced) && ldapErrorMessage.contains(passwordChangeEnforced)) { // NOT-NULL
            // Only this branch passes the authentee on when building its result; the other three
            // results are created without it.
            return AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResult(authentee);

        } else if (StringUtils.isNotEmpty(credentialInactive) && ldapErrorMessage.contains(credentialInactive)) { // NOT-NULL
            return AuthenticationFailed.CREDENTIAL_INACTIVE.createResult();

        } else if (StringUtils.isNotEmpty(userInvalid) && ldapErrorMessage.contains(userInvalid)) { // NOT-NULL
            return AuthenticationFailed.USER_INVALID.createResult();

        } else if (StringUtils.isNotEmpty(userLocked) && ldapErrorMessage.contains(userLocked)) { // NOT-NULL
            return AuthenticationFailed.USER_LOCKED.createResult();
        }
        // Example: with only userLocked set to "data 775", a message holding "data 52e" fails all
        // four checks and ends here.
        return null;
    }

    /**
     * Repeats the checks of getAuthenticationFailure in the same order but never returns null,
     * using UNKNOWN wherever that method returns null.
     */
    @Override
    public DetailedFailure getDetailedFailure(int code, String ldapErrorMessage) {
        if (StringUtils.isBlank(ldapErrorMessage)) {
            return DetailedFailure.UNKNOWN;
        }
        // Example: with passwordChangeEnforced "data 773" and userLocked "data 775", a message
        // containing both yields MUST_RESET_PASSWORD, because this test runs first.
        if (StringUtils.isNotEmpty(passwordChangeEnforced) && ldapErrorMessage.contains(passwordChangeEnforced)) {
            return DetailedFailure.MUST_RESET_PASSWORD;
        } else if (StringUtils.isNotEmpty(credentialInactive) && ldapErrorMessage.contains(credentialInactive)) {
            // The credential-inactive snippet is reported as INVALID_CREDENTIALS here, while
            // getAuthenticationFailure reports it as CREDENTIAL_INACTIVE.
            return DetailedFailure.INVALID_CREDENTIALS;
        } else if (StringUtils.isNotEmpty(userInvalid) && ldapErrorMessage.contains(userInvalid)) {
            // The user-invalid snippet maps to ACCOUNT_DISABLED here, against USER_INVALID in
            // getAuthenticationFailure.
            return DetailedFailure.ACCOUNT_DISABLED;
        } else if (StringUtils.isNotEmpty(userLocked) && ldapErrorMessage.contains(userLocked)) {
            return DetailedFailure.ACCOUNT_LOCKED;
        }
        return DetailedFailure.UNKNOWN;
    }

}
