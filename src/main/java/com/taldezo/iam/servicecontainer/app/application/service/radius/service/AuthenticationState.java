package com.taldezo.iam.servicecontainer.app.application.service.radius.service;

import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.ChoiceToken;

import java.util.List;
import java.util.Optional;

/**
 * Holds what a multi-step RADIUS dialog needs between requests; RadiusCallerService stores it
 * under a RadiusSessionId. Only identifier, session and ssoCredential are fixed at construction;
 * the password, option and choice fields change as the dialog proceeds.
 */
public class AuthenticationState {

    /**
     * The type of Radius state value. It indicates the actions still required.
     */
    public enum Identifier
    {
        /** new PIN is required from the user */
        NEW_PIN_REQUIRED,
        /** new PIN has been accepted, the current PASSCODE must be authenticated */
        NEW_PIN_ACCEPTED,
        /** the next usable TOKEN is required from the user */
        NEXT_TOKEN_REQUIRED,
        /** the response to the last Access-Challenge is required */
        RESPONSE_TO_CHALLENGE,
        /** password has to be changed */
        PASSWORD_CHANGE_REQUIRED,
        /** password confirmation required */
        PASSWORD_CONFIRMATION_REQUIRED,
        /** password not accepted */
        PASSWORD_NOT_ACCEPTED,
        /** asynchronous authentication not finished yet */
        ASYNCHRONOUS_AUTHENTICATION_PENDING,
        /** user has to select from multiple choice options */
        USER_CHOICE_REQUIRED
    }

    private final AuthenticationSession session;
    private final Identifier identifier;
    private final Optional<String> ssoCredential;
    private Optional<Integer> selectedOption;
    private String newUnconfirmedPassword;
    private List<ChoiceToken> choices;

    /**
     * Creates a state with no session, so getAuthenticationSession returns null.
     */
    public AuthenticationState(final Identifier id)
    {
        this(null, id, Optional.empty());
    }

    public AuthenticationState(final AuthenticationSession session, final Identifier id)
    {
        this(session, id, Optional.empty());
    }

    public AuthenticationState(final AuthenticationSession session, final Identifier id, final Optional<String> ssoCredential)
    {
        // Starts as empty rather than null, so callers can use getSelectedOption before any
        // selection is made.
        this.selectedOption = Optional.empty();
        this.session = session;
        this.identifier = id;
        this.ssoCredential = ssoCredential;
    }

    public Identifier getStateCode()
    {
        return this.identifier;
    }

    /**
     * Returns the optional authentication session connected with that state (if any).
     */
    public AuthenticationSession getAuthenticationSession()
    {
        return this.session;
    }

    /**
     * Returns the optional sso credentials.
     */
    public Optional<String> getSsoCredential()
    {
        return this.ssoCredential;
    }

    public void setNewUnconfirmedPassword(final String newPassword)
    {
        this.newUnconfirmedPassword = newPassword;
    }

    /**
     * Returns false if no unconfirmed password was set. confirmationPassword must not be null, or
     * equals is called on null.
     */
    public boolean verifyNewPassword(final String confirmationPassword)
    {
        return confirmationPassword.equals(this.newUnconfirmedPassword);
    }

    public Optional<Integer> getSelectedOption()
    {
        return this.selectedOption;
    }

    public void setSelectedOption(Optional<Integer> selectedOption)
    {
        this.selectedOption = selectedOption;
    }

    /**
     * Returns null until setChoices is called. createSelectionCredential reads it without a null
     * check.
     */
    public List<ChoiceToken> getChoices()
    {
        return this.choices;
    }

    public void setChoices(List<ChoiceToken> choices)
    {
        this.choices = choices;
    }

}
