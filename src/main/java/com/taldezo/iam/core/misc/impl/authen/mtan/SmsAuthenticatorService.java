/*
 * Drives the SMS authentication state machine. Each public entry point checks that it got an
 * SmsAuthenticatorSession, records any inputs on it, then runs processAuthenticationSteps, which
 * executes SmsAuthenticatorStep values one after another until a step has feedback for the user.
 * All per-login progress lives in the session, so consecutive calls resume where the previous one
 * stopped, while the service itself only holds the settings. A separate simulation path produces
 * failure results shaped like the normal SMS flow for logins whose first factor was wrong.
 */
package com.taldezo.iam.core.misc.impl.authen.mtan;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.NewTokenRequestCredential;
import com.taldezo.iam.core.misc.authen.credential.TokenCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public class SmsAuthenticatorService {

    private static final ELogger LOG = ELoggerFactory.getLogger(SmsAuthenticatorService.class);

    /**
     * Shared by every session this service creates; read for the flash-message flag, the
     * retransmission limit and the mTAN handler.
     */
    private final SmsAuthenticatorSettings settings;

    /**
     * Entry point for a phone number supplied directly instead of looked up for the user. It jumps
     * straight to CREATE_TOKEN, so the steps before it never run, and the loop receives a null
     * credential.
     */
    public AuthenticationResult authenticate(String username, AuthenticationSession session, String phoneNumberBulk)
            throws AuthenticatorException {
        SmsAuthenticatorSession smsAuthenticatorSession = assureCorrectSessionOrBailOut(session);

        // Blank covers null, empty and whitespace-only input, e.g. "  " is rejected here before
        // any session field changes.
        if (StringUtils.isBlank(phoneNumberBulk)) {
            throw new AuthenticatorException("Phone number null");
        }
        // The whole string becomes one active item; it isn't split or checked here.
        MtanItem mtanItem = createMtanItemForPhoneNumber(phoneNumberBulk);

        smsAuthenticatorSession.setChosenPhoneNumber(mtanItem);
        smsAuthenticatorSession.setUsername(username);
        smsAuthenticatorSession.setFlashMessage(settings.isFlashMessageEnabled());
        smsAuthenticatorSession.setNextAuthenticationStep(SmsAuthenticatorStep.CREATE_TOKEN);

        return processAuthenticationSteps(null, smsAuthenticatorSession);
    }

    /**
     * Overrides whatever number the session chose earlier, then resumes from the session's stored
     * next step with the given token credential.
     */
    public AuthenticationResult authenticate(AuthenticationSession session, TokenCredential credential,
            MtanItem mtanItem) throws AuthenticatorException {
        SmsAuthenticatorSession smsAuthenticatorSession = assureCorrectSessionOrBailOut(session);

        // The given phone number is set explicitly so that the following steps can use it.
        smsAuthenticatorSession.setChosenPhoneNumber(mtanItem);

        return processAuthenticationSteps(credential, smsAuthenticatorSession);
    }

    public AuthenticationResult getNextResult(AuthenticationSession session, Credential credential,
            Optional<PersistentUser> userData) throws AuthenticatorException {

        if (credential == null) {
            throw new AuthenticatorException("credential null");
        }
        return processAuthenticationSteps(credential, assureCorrectSessionOrBailOut(session));
    }

    /**
     * On the first simulated call the session is marked as a simulation and a locked user is
     * recorded on it. Later calls only re-run the stealth check for a new-token request.
     */
    public AuthenticationFailed getNextResultFromSimulation(AuthenticationSession session, Credential credential,
            Optional<PersistentUser> userData) throws AuthenticatorException {
        if (credential == null) {
            throw new AuthenticatorException("credential null");
        }
        SmsAuthenticatorSession smsSession = assureCorrectSessionOrBailOut(session);
        // Second and later simulated calls: any credential other than a new-token request, e.g. a
        // typed token, is answered with TOKEN_WRONG without running a step.
        if (smsSession.isStealthModeSimulation()) {
            if (credential instanceof NewTokenRequestCredential) {
                return processStepIfSendSmsInStealthMode(session, credential, userData, smsSession);
            } else {
                return AuthenticationFailedToken.TOKEN_WRONG.createResult();
            }
        } else {
            // Marking the session here makes every later call take the branch above.
            smsSession.setStealthModeSimulation();

            if (userData.isPresent() && userData.get().isLocked()) {
                smsSession.setUserLocked();
            }
            return processStepIfSendSmsInStealthMode(session, credential, userData, smsSession);
        }
    }

    private AuthenticationFailed processStepIfSendSmsInStealthMode(
            AuthenticationSession session, Credential credential,
            Optional<PersistentUser> userData, SmsAuthenticatorSession smsSession)
            throws AuthenticatorException {

        // Real steps run only for an existing user with stealth sending enabled, and their result
        // is discarded unless the new-token request was refused. Otherwise the caller gets the
        // SEND_SMS result, e.g. for an unknown user no step runs but that same result comes back.
        if (userData.isPresent() && smsSession.getSettings().sendSmsInStealthMode()) {
            AuthenticationResult result = getNextResult(session, credential, userData);
            if (result.isOfType(AuthenticationFailedToken.NEW_TOKEN_REQUEST_REFUSED)) {
                return (AuthenticationFailed) result;
            }
        }
        return (AuthenticationFailed) SmsAuthenticatorStep.SEND_SMS.createResult(smsSession);
    }

    public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials)
            throws AuthenticatorException {
        SmsAuthenticatorSession smsAuthenticatorSession = assureCorrectSessionOrBailOut(session);
        if (credentials == null) {
            throw new AuthenticatorException("Credentials null");
        }
        return processAuthenticationSteps(credentials, smsAuthenticatorSession);
    }

    /**
     * resendDelay matters only by its sign. For a valid session the retransmission count must stay
     * below the configured maximum, e.g. with a maximum of 3, 2 retransmissions allow a resend and
     * 3 don't.
     */
    public boolean isTokenResendPossible(AuthenticationSession session, int resendDelay) {
        if (session instanceof SmsAuthenticatorSession smsSession) {
            if (resendDelay < 0) {
                return false;
            }
            return smsSession.getNumberOfRetransmissions() < settings.getMaxTokenRetransmissions();
        }
        return false;
    }

    public AuthenticationSession getAuthenticationSession() {
        return new SmsAuthenticatorSession(settings);
    }

    /**
     * Single guard that every public session-taking entry point uses; it returns the same object
     * typed as SmsAuthenticatorSession or throws AuthenticatorException.
     */
    private SmsAuthenticatorSession assureCorrectSessionOrBailOut(AuthenticationSession session)
            throws AuthenticatorException {
        if (session == null) {
            throw new AuthenticatorException("Authentication session null");
        }
        if (!(session instanceof SmsAuthenticatorSession)) {
            throw new AuthenticatorException("Authentication session has wrong type. Expected type: "
                    + SmsAuthenticatorSession.class.getName()
                    + "; got session of type "
                    + session.getClass().getName());
        }
        return (SmsAuthenticatorSession) session;
    }

    /**
     * Runs at least one step. The next step is stored before the feedback check, so when the loop
     * stops the session already points at the step for the next call, while the result comes from
     * the step just processed, e.g. if A returns B and A has no user feedback, B runs in the same
     * call with the same credentials.
     */
    private AuthenticationResult processAuthenticationSteps(Credential credentials,
            SmsAuthenticatorSession smsAuthenticatorSession)
            throws AuthenticatorException {
        SmsAuthenticatorStep currentStep;
        do {
            currentStep = smsAuthenticatorSession.getNextAuthenticationStep();

            SmsAuthenticatorStep nextStep = currentStep.processStep(smsAuthenticatorSession, credentials);
            smsAuthenticatorSession.setNextAuthenticationStep(nextStep);
        } while (!currentStep.hasUserFeedback(smsAuthenticatorSession));

        return currentStep.createResult(smsAuthenticatorSession);
    }

    /**
     * Any non-empty list counts; items aren't checked for being active.
     */
    public boolean hasSuitableMtanItem(String username) {
        try {
            List<MtanItem> itemList = settings.getMtanHandler().getMtanItemsForUser(username);
            return !itemList.isEmpty();
        } catch (MtanHandlerException e) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR,
                    "SmsAuthenticator: Problem loading mtan items for user: " + username, e);
            return false;
        }
    }

    /**
     * The item exists only in the session and is marked active so the following steps can use it.
     */
    private static MtanItem createMtanItemForPhoneNumber(String phoneNumber) {
        MtanItem item = new SimpleMtanItem();
        item.setMobilePhoneNumber(phoneNumber);
        item.setActive(true);
        return item;
    }

}
