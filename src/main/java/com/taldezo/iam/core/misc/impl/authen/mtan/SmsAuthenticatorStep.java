/*
 * Runs SMS one-time-password authentication as a state machine in which each constant is one step.
 * processStep reads the caller's credential and the shared SmsAuthenticatorSession, updates the
 * session and returns the next step. hasUserFeedback says whether the step just reached has
 * something to show the user, and createResult builds that result. The main path is IDENTIFY_USER,
 * GET_EXTERNAL_MESSAGE_TEMPLATE, LOAD_AVAILABLE_PHONE_NUMBERS, CHOOSE_PHONE_NUMBER,
 * LOAD_FLASH_SETTINGS, CREATE_TOKEN, SEND_SMS, VERIFY_TOKEN, then SUCCESS or one of the failure,
 * expiry or resend branches. The order matters because later steps read session fields that
 * earlier steps set: username, available and chosen numbers, token, validity deadline and
 * counters.
 */
package com.taldezo.iam.core.misc.impl.authen.mtan;

import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.common.api.domain.model.otp.OtpEqualityStrategy;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.NewTokenRequestCredential;
import com.taldezo.iam.core.misc.authen.credential.SelectionCredential;
import com.taldezo.iam.core.misc.authen.credential.TokenCredential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.credential.UserPasswordCredential;
import com.taldezo.iam.core.misc.authen.credential.UserTokenCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.format.FormatterException;
import com.taldezo.iam.core.misc.impl.authen.AuthenteeImpl;
import com.taldezo.iam.core.misc.impl.authen.MtanUsedDeviceInfo;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.log.audit.AuditLogger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Steps of the SMS authenticator.
 */
public enum SmsAuthenticatorStep {
    /** Identify the user. */
    IDENTIFY_USER {
        /** Always has no user feedback. */
        @Override
        public boolean hasUserFeedback(SmsAuthenticatorSession session) {
            // Identification never stops for user input; it only stores data that later steps
            // need.
            return false;
        }

        @Override
        public SmsAuthenticatorStep processStep(SmsAuthenticatorSession session, Credential credential)
                throws AuthenticatorException {
            // Any UserCredential subtype passes the pattern match and is bound to uc; every other
            // credential type aborts the whole flow with an exception.
            if (!(credential instanceof UserCredential uc)) {
                throw new AuthenticatorException(
                        "Credentials object in FIRST step has wrong type. Expected type: "
                                + UserCredential.class.getName()
                                + " or a subtype; "
                                + UserTokenCredential.class.getName()
                                + " or "
                                + UserPasswordCredential.class.getName()
                                + "got credential of type "
                                + credential.getClass().getName());
            }
            // The username is later used to load the phone numbers and in audit messages, and the
            // display language picks the SMS template and its locale in SEND_SMS.
            session.setUsername(uc.getUserName());
            session.setDisplayLanguage(uc.getDisplayLanguage());
            // The next step is a pass-through that changes nothing in the session before the
            // numbers are loaded.
            return GET_EXTERNAL_MESSAGE_TEMPLATE;
        }

        /** Unspecified authentication failure. Should never happen. */
        @Override
        public AuthenticationResult createResult(SmsAuthenticatorSession session) {
            // Not expected to be reached, because hasUserFeedback is false and processStep always
            // moves on.
            return AuthenticationFailed.UNSPECIFIED.createResult();
        }
    },

    /**
     * Intermediate step that proceeds directly to loading the phone numbers.
     */
    GET_EXTERNAL_MESSAGE_TEMPLATE {
        @Override
        public boolean hasUserFeedback(SmsAuthenticatorSession session) {
            return false;
        }

        @Override
        public SmsAuthenticatorStep processStep(SmsAuthenticatorSession session, Credential credential) {
            // Leaves the session untouched and always continues with loading the numbers.
            return LOAD_AVAILABLE_PHONE_NUMBERS;
        }

        /** Unspecified authentication failure. Should never happen. */
        @Override
        public AuthenticationResult createResult(SmsAuthenticatorSession session) {
            return AuthenticationFailed.UNSPECIFIED.createResult();
        }
    },

    /**
     * Load the user's phone numbers from the mTAN handler. It will be checked if the user
     * has an active mobile phone number.
     */
    LOAD_AVAILABLE_PHONE_NUMBERS {
        @Override
        public boolean hasUserFeedback(SmsAuthenticatorSession session) {
            // Stops for feedback only in the dead-end case where processStep found no active
            // number and returned this same step.
            return !session.hasActivePhoneNumber();
        }

        @Override
        public SmsAuthenticatorStep processStep(SmsAuthenticatorSession session, Credential credential)
                throws AuthenticatorException {
            String username = session.getUsername();
            // The mTAN handler comes from the session settings, so the loaded numbers depend on
            // the configured handler.
            MtanSettings config = session.getSettings().mtanSettings();
            try {
                // The filtered list replaces whatever the session held before, and its order
                // defines the choice indices used in CHOOSE_PHONE_NUMBER.
                List<MtanItem> availableNumbers = loadAvailableNumbers(config.getMtanHandler(), username);
                session.setAvailablePhoneNumbers(availableNumbers);
            } catch (MtanHandlerException e) {
                // Handler failures are not turned into an authentication result; they are rethrown
                // with the username for context.
                throw new AuthenticatorException(
                        "Error while loading available phone numbers for user \"" + username + "\"", e);
            }
            // Returning this step makes hasUserFeedback true, so the flow ends with the failure
            // built by createResult instead of moving on to number selection.
            if (!session.hasActivePhoneNumber()) {
                AuditLogger.log(LogTypes.AUTHENTICATION_FAILED_SAT, "User has no active phone number");
                return LOAD_AVAILABLE_PHONE_NUMBERS;
            }
            return CHOOSE_PHONE_NUMBER;
        }

        @Override
        public AuthenticationResult createResult(SmsAuthenticatorSession session) {
            AuthenticationResult result;
            // Distinguishes the two dead ends: no number with digits at all gives
            // CREDENTIAL_NOT_ASSIGNED, while numbers that exist but are all inactive give
            // CREDENTIAL_INACTIVE. For example, two stored numbers that are both inactive give
            // CREDENTIAL_INACTIVE.
            if (session.getAvailablePhoneNumbers().isEmpty()) {
                result = AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED.createResult();
            } else if (!session.hasActivePhoneNumber()) {
                result = AuthenticationFailed.CREDENTIAL_INACTIVE.createResult();
            } else {
                // This should never happen, since processStep only stays in this step
                // if there is no active phone number
                result = AuthenticationFailed.UNSPECIFIED.createResult();
            }
            // Adds the shared mTAN context values and sets the authentication method on the
            // failure result.
            return addAuthResultMetaData(result, session);
        }

        /**
         * Load the phone numbers of the user from the handler, keeping only those with a
         * non-blank mobile phone number.
         */
        private List<MtanItem> loadAvailableNumbers(MtanHandler mtanHandler, String username)
                throws MtanHandlerException {
            // Items whose mobile number is null, empty or whitespace only are dropped, and the
            // rest keep the handler's order.
            List<MtanItem> availableNumbers = new ArrayList<>();
            List<MtanItem> allNumbers = mtanHandler.getMtanItemsForUser(username);
            for (MtanItem number : allNumbers) {
                if (StringUtils.isNotBlank(number.getMobilePhoneNumber())) {
                    availableNumbers.add(number);
                }
            }
            return availableNumbers;
        }
    },

    /**
     * In this step we let the user choose a phone number for SMS authentication, if there
     * is more than one.
     */
    CHOOSE_PHONE_NUMBER {
        @Override
        public boolean hasUserFeedback(SmsAuthenticatorSession session) {
            // Asks the user to choose only while no number has been chosen, so a successful choice
            // continues without feedback.
            return session.getChosenPhoneNumber() == null;
        }

        @Override
        public SmsAuthenticatorStep processStep(SmsAuthenticatorSession session, Credential credential) {
            List<MtanItem> availableNumbers = session.getAvailablePhoneNumbers();
            // Automatic mode skips user interaction entirely and always moves on to
            // LOAD_FLASH_SETTINGS.
            if (session.getSettings().chooseLastNumberAutomatically()) {
                // set selectedNumber to latest used, if configured:
                int selectedNumber = getIndexOfLastUsedActiveToken(availableNumbers);
                // The index helper returns 0 for lists shorter than two or when no active item has
                // a usage date, so the item found here may be inactive. For example, with [A
                // inactive, B active never used] index 0 yields A.
                MtanItem chosenNumber = session.getAvailablePhoneNumbers().get(selectedNumber);
                if (!chosenNumber.isActive()) {
                    // Falls back to the first active number, B in the example above. This relies
                    // on an active number being present, which the previous step required; with
                    // none, getFirst throws NoSuchElementException.
                    chosenNumber = getActivePhoneNumbers(availableNumbers).getFirst();
                }
                session.setChosenPhoneNumber(chosenNumber);
                return LOAD_FLASH_SETTINGS;
            }
            MtanItem selectedNumber = null;
            // Each SelectionCredential counts as one attempt, even if it names an inactive number,
            // and this count decides between the REQUIRED and RETRY results.
            if (containsUserPhoneNumberSelection(credential)) {
                session.increaseNumberOfTriesToChooseAPhoneNumber();
                selectedNumber = getUserSelectedPhoneNumber(credential, availableNumbers);
            }
            // Without a valid selection, a lone active number is taken automatically. With two or
            // more active numbers the user has to pick one.
            if (selectedNumber == null) {
                List<MtanItem> activeNumbers = getActivePhoneNumbers(availableNumbers);
                if (activeNumbers.size() == 1) {
                    selectedNumber = activeNumbers.getFirst();
                }
            }

            session.setChosenPhoneNumber(selectedNumber);
            // A null choice keeps the flow here, and hasUserFeedback then becomes true so
            // createResult offers the choice list.
            return selectedNumber == null ? CHOOSE_PHONE_NUMBER : LOAD_FLASH_SETTINGS;
        }

        @Override
        public AuthenticationResult createResult(SmsAuthenticatorSession session) {
            List<MtanItem> availableNumbers = session.getAvailablePhoneNumbers();
            // Controls how many digits of each number stay readable in the choice list.
            int visibleDigits = session.getSettings().getVisiblePhoneNumberDigits();
            List<AuthenticationFailed.MtanChoiceToken> choiceTokens =
                    createMtanChoiceTokensForMtanItems(availableNumbers, visibleDigits);

            // Only a SelectionCredential raises the counter, so the first display asks for a
            // choice and any later display reports a failed choice.
            AuthenticationResult choiceResult = session.getNumberOfTriesToChooseAPhoneNumber() > 0
                    ? AuthenticationFailed.MTAN_NUMBER_CHOICE_FAILED_RETRY.createResult()
                    : AuthenticationFailed.MTAN_NUMBER_CHOICE_REQUIRED.createResult();
            // The masked choices travel to the caller in the context data under this key.
            choiceResult.addValueToContextData("authOptionsForMtanChoice",
                    choiceTokens);
            return choiceResult;
        }

        private boolean containsUserPhoneNumberSelection(Credential credential) {
            // Only a SelectionCredential carries a user's choice; any other credential means no
            // choice has been made yet.
            return credential instanceof SelectionCredential;
        }

        private MtanItem getUserSelectedPhoneNumber(Credential credential, List<MtanItem> availableNumbers) {
            MtanItem selectedNumber = null;
            SelectionCredential selectionCredential = (SelectionCredential) credential;

            String chosenNumberIndexString = selectionCredential.getChoiceIdentifier();
            if (chosenNumberIndexString != null) {
                // The identifier is the list index that createMtanChoiceTokensForMtanItems wrote
                // out. A non-numeric value throws NumberFormatException and an out-of-range index
                // throws IndexOutOfBoundsException, and neither is caught here.
                int chosenNumberIndex = Integer.parseInt(chosenNumberIndexString);
                MtanItem chosenNumber = availableNumbers.get(chosenNumberIndex);
                // Picking an inactive number is treated as no selection, so the caller falls back
                // to the single-active-number rule or asks again.
                if (chosenNumber != null && chosenNumber.isActive()) {
                    selectedNumber = chosenNumber;
                }
            }
            return selectedNumber;
        }

        // Keeps the original order, so the first active number is the one earliest in the
        // handler's list.
        private List<MtanItem> getActivePhoneNumbers(List<MtanItem> availableNumbers) {
            List<MtanItem> activeNumbers = new ArrayList<>();
            for (MtanItem number : availableNumbers) {
                if (number.isActive()) {
                    activeNumbers.add(number);
                }
            }
            return activeNumbers;
        }

        private List<AuthenticationFailed.MtanChoiceToken> createMtanChoiceTokensForMtanItems(
                        List<MtanItem> itemList, int visibleDigits) {
            // Only active items become choices, but their identifiers are indices into the full
            // list, so gaps appear. For example, [A active, B inactive, C active] yields
            // identifiers "0" and "2".
            List<AuthenticationFailed.MtanChoiceToken> tokenList = new ArrayList<>();
            // index of the active token which was most recently used
            int indexOfLatestUsedToken = getIndexOfLastUsedActiveToken(itemList);
            for (int i = 0; i < itemList.size(); i++) {
                MtanItem item = itemList.get(i);
                if (item.isActive()) {
                    AuthenticationFailed.MtanChoiceToken token = new AuthenticationFailed.MtanChoiceToken(
                            Integer.toString(i),
                            i == indexOfLatestUsedToken,
                            PhoneUtils.maskPhoneNumber(item.getMobilePhoneNumber(), visibleDigits),
                            item.getLabel());
                    tokenList.add(token);
                }
            }
            return tokenList;
        }
    },

    /**
     * Determine whether the SMS is sent as flash message.
     */
    LOAD_FLASH_SETTINGS {
        @Override
        public boolean hasUserFeedback(SmsAuthenticatorSession session) {
            return false;
        }

        @Override
        public SmsAuthenticatorStep processStep(SmsAuthenticatorSession session, Credential credential) {
            SmsAuthenticatorSettings config = session.getSettings();
            // The global flash setting is applied first, so it holds whenever the chosen number
            // has no setting of its own.
            session.setFlashMessage(config.isFlashMessageEnabled());

            // handle overriding
            Boolean specificFlashSettings = session.getChosenPhoneNumber().getSendSmsAsFlash();
            // A per-number value overrides the global one, even with false. For example, global
            // true and number false sends a normal SMS.
            if (specificFlashSettings != null) {
                // only if the setting is filled
                session.setFlashMessage(specificFlashSettings);
            }

            return CREATE_TOKEN;
        }

        /** Unspecified authentication failure. Should never happen. */
        @Override
        public AuthenticationResult createResult(SmsAuthenticatorSession session) {
            return AuthenticationFailed.UNSPECIFIED.createResult();
        }
    },

    /**
     * Create the one-time token.
     */
    CREATE_TOKEN {
        @Override
        public boolean hasUserFeedback(SmsAuthenticatorSession session) {
            return false;
        }

        @Override
        public SmsAuthenticatorStep processStep(SmsAuthenticatorSession session, Credential credential) {
            SmsAuthenticatorSettings config = session.getSettings();

            // Each visit makes a fresh token and replaces the old one in the session. RESEND_TOKEN
            // comes back here when a new token is configured instead of resending the same one.
            Otp token = Otp.otp(config.getTokenGenerator().createString(null));
            session.setToken(token);
            return SEND_SMS;
        }

        /** Unspecified authentication failure. Should never happen. */
        @Override
        public AuthenticationResult createResult(SmsAuthenticatorSession session) {
            return AuthenticationFailed.UNSPECIFIED.createResult();
        }
    },

    /**
     * Send the token by SMS, unless suppressed in stealth mode, then wait for it in
     * {@link #VERIFY_TOKEN}.
     */
    SEND_SMS {
        @Override
        public SmsAuthenticatorStep processStep(SmsAuthenticatorSession session, Credential credential)
                throws AuthenticatorException {
            SmsAuthenticatorSettings config = session.getSettings();

            // set the time stamp until which the token is valid
            session.setTokenValidUntil(System.currentTimeMillis() + config.getOtpValidity().toMillis());

            // Outside stealth simulation the SMS is always sent. In simulation it is sent only if
            // configured and the user is not locked, yet the deadline is set and VERIFY_TOKEN
            // follows either way.
            if (shouldSendSmsToUser(session)) {
                Otp token = session.getToken();

                String smsMsg = getMessageToSend(session, token);
                String normalizedPhoneNumber = getNormalizedPhoneNumber(session);
                sendSmsChallenge(session, smsMsg, normalizedPhoneNumber);
            }
            return VERIFY_TOKEN;
        }

        private boolean shouldSendSmsToUser(SmsAuthenticatorSession session) {
            // Written as an OR so that a real, non-simulated run never depends on the stealth
            // settings.
            return !session.isStealthModeSimulation()
                    || (session.getSettings().sendSmsInStealthMode() && !session.isUserLocked());
        }

        @Override
        public boolean hasUserFeedback(SmsAuthenticatorSession session) {
            // Always stops here so the user can enter the token they received.
            return true;
        }

        @Override
        public AuthenticationResult createResult(SmsAuthenticatorSession session) {
            // After any resend the user is told that a further token is required, instead of the
            // first prompt.
            AuthenticationFailed res = session.isTokenResend()
                    ? AuthenticationFailedToken.NEXT_TOKEN_REQUIRED.createResult()
                    : AuthenticationFailedToken.TOKEN_REQUIRED.createResult();
            return addAuthResultMetaData(res, session);
        }

        private String getNormalizedPhoneNumber(SmsAuthenticatorSession session) throws AuthenticatorException {
            // Get chosen phone number from session:
            MtanItem chosenNumber = session.getChosenPhoneNumber();
            String phoneNumberBulk = chosenNumber.getMobilePhoneNumber();

            SmsAuthenticatorSettings config = session.getSettings();
            try {
                // The configured default country code fills in numbers stored without an
                // international prefix.
                return PhoneUtils.normalizePhoneNumber(phoneNumberBulk, config.getDefaultCountryCode().getCode());
            } catch (ParseException e) {
                String username = session.getUsername();
                // The error message shows only the masked number, using the same visible-digit
                // count as the choice list.
                throw new AuthenticatorException(
                        "Error parsing phonenumber \""
                                + PhoneUtils.maskPhoneNumber(phoneNumberBulk, config.getVisiblePhoneNumberDigits())
                                + "\" for user \""
                                + username
                                + "\" ("
                                + e.getMessage()
                                + ")",
                        e);
            }
        }

        private String getMessageToSend(SmsAuthenticatorSession session, Otp token) throws AuthenticatorException {
            // The token must have been set by CREATE_TOKEN; otherwise this fails before any
            // template work is done.
            Objects.requireNonNull(token, "token must not be null");
            SmsAuthenticatorSettings config = session.getSettings();
            String template = config.getConfiguredMessageTemplateForLanguage(session.getDisplayLanguage());
            Locale locale;
            // A blank display language falls back to the configured default language when building
            // the locale passed to the interpolator.
            if (StringUtils.isBlank(session.getDisplayLanguage())) {
                locale = Locale.of(config.defaultLanguage());
            } else {
                locale = Locale.of(session.getDisplayLanguage());
            }

            try {
                // The interpolator inserts the token into the template using the locale, and
                // formatting errors are rethrown with the template text.
                return SmsMessageInterpolator.applyReplacementsToMessage(template, token, locale);
            } catch (FormatterException e) {
                throw new AuthenticatorException("Error formatting message: \"" + template + "\" - invalid pattern.",
                        e);
            }
        }

        /** Send the SMS to the end user. */
        private void sendSmsChallenge(SmsAuthenticatorSession session, String smsMessage, String normalizedPhoneNumber)
                throws AuthenticatorException {
            String username = session.getUsername();
            SmsAuthenticatorSettings config = session.getSettings();
            try {
                // The gateway receives the originator name, the normalized number, the message
                // text and the flash flag chosen in LOAD_FLASH_SETTINGS.
                config.getSmsGateway().sendSms(
                        config.getOriginatorName(), normalizedPhoneNumber, smsMessage, session.isFlashMessage());
                // The audit entry is written only after the gateway call returns, so a failed send
                // logs nothing here.
                AuditLogger.log(
                        LogTypes.CHECK_CREDENTIAL_SAT,
                        "Sent SMS challenge for user \""
                                + username
                                + "\" to phone number \""
                                + PhoneUtils.maskPhoneNumber(
                                        normalizedPhoneNumber, config.getVisiblePhoneNumberDigits())
                                + "\". Expecting response.");
            } catch (SmsGatewayException e) {
                // Gateway failures abort the flow with an exception instead of producing an
                // authentication result.
                throw new AuthenticatorException(
                        "Could not send sms for user \"" + username + "\" (" + e.getMessage() + ")", e);
            }
        }
    },

    /**
     * Verify the token entered by the user.
     */
    VERIFY_TOKEN {
        @Override
        public boolean hasUserFeedback(SmsAuthenticatorSession session) {
            // Verification always moves on to another step or throws, so it never shows feedback
            // itself.
            return false;
        }

        @Override
        public SmsAuthenticatorStep processStep(SmsAuthenticatorSession session, Credential credential)
                throws AuthenticatorException {
            // check credentials again
            if (!(credential instanceof TokenCredential) && !(credential instanceof UserPasswordCredential)) {
                throw new AuthenticatorException("Credentials object in second or further step has wrong type. "
                        + "Expected type: " + TokenCredential.class.getName()
                        + " (or" + UserPasswordCredential.class.getName() + "); got credential of type "
                        + credential.getClass().getName());
            }

            // A resend request is checked before expiry, so a new token can still be requested
            // after the old one has expired.
            if (credential instanceof NewTokenRequestCredential) {
                return RESEND_TOKEN;
            }

            // Verify if the token is still valid (would time out)
            SmsAuthenticatorSettings config = session.getSettings();

            // Expiry is checked before stealth mode and before the comparison, so an expired token
            // is reported as expired even if it matches.
            if (isTokenExpired(session, config)) {
                return TOKEN_EXPIRED;
            }

            // In simulation no real check happens, so every entry fails whatever the user typed.
            if (session.isStealthModeSimulation()) {
                // in stealth mode simulation the verification always fails
                return VERIFICATION_FAILED;
            }

            UnverifiedOtp token;
            if (credential instanceof TokenCredential) {
                // The entered text is wrapped as an unverified token so the equality strategy can
                // compare it with the stored one.
                token = UnverifiedOtp.unverifiedOtp(((TokenCredential) credential).getToken());
            } else if (credential instanceof UserPasswordCredential) {
                token = UnverifiedOtp.unverifiedOtp(((UserPasswordCredential) credential).getPassword());
            } else {
                throw new AuthenticatorException("Invalid credential type: " + credential.getClass().getName());
            }
            Otp sessionToken = session.getToken();

            // handle differently if case-sensitivity is set to enabled or disabled
            boolean tokenIsOk = OtpEqualityStrategy.equalityStrategy(!config.isIgnoreTokenCase())
                    .equals(sessionToken, token);

            if (!tokenIsOk) {
                return VERIFICATION_FAILED;
            }

            return SUCCESS;
        }

        private static boolean isTokenExpired(SmsAuthenticatorSession session, SmsAuthenticatorSettings config) {
            // A validity of zero or less turns expiry off. Otherwise a token entered 301 s after a
            // send with a 300 s validity counts as expired.
            return (config.getOtpValidity().toMillis() > 0)
                    && (System.currentTimeMillis() > session.getTokenValidUntil());
        }

        /** Unspecified authentication failure. */
        @Override
        public AuthenticationResult createResult(SmsAuthenticatorSession session) {
            return AuthenticationFailed.UNSPECIFIED.createResult();
        }
    },

    /**
     * User wanted a new Token, check if allowed and generate/re-send it.
     */
    RESEND_TOKEN {
        @Override
        public boolean hasUserFeedback(SmsAuthenticatorSession session) {
            return false;
        }

        @Override
        public SmsAuthenticatorStep processStep(SmsAuthenticatorSession session, Credential credential)
                throws AuthenticatorException {
            // This step only handles explicit new-token requests; any other credential type aborts
            // the flow.
            if (!(credential instanceof NewTokenRequestCredential)) {
                throw new AuthenticatorException("Invalid credential type: " + credential.getClass().getName());
            }
            SmsAuthenticatorSettings config = session.getSettings();

            // The counter is raised before the comparison. With a maximum of 2, the first and
            // second resends are allowed and the third is refused; refused requests still raise
            // the counter.
            session.setNumberOfRetransmissions(session.getNumberOfRetransmissions() + 1);
            if (session.getNumberOfRetransmissions() > config.getMaxTokenRetransmissions()) {
                return RESEND_TOKEN_REFUSED;
            }
            // mark the token as resent
            session.setTokenResend(true);

            // Resending the same token skips CREATE_TOKEN but still goes through SEND_SMS, which
            // resets the validity deadline.
            return config.isRetransmitSameToken() ? SEND_SMS : CREATE_TOKEN;
        }

        /** Unspecified authentication failure. */
        @Override
        public AuthenticationResult createResult(SmsAuthenticatorSession session) throws AuthenticatorException {
            // Not expected to be shown, because hasUserFeedback is false and processStep always
            // moves on.
            return AuthenticationFailed.UNSPECIFIED.createResult();
        }
    },

    /**
     * If an additional token was requested by the user and the number of tokens exceeded,
     * go here and let the user enter a (new) Token.
     */
    RESEND_TOKEN_REFUSED {
        @Override
        public boolean hasUserFeedback(SmsAuthenticatorSession session) {
            // The refusal is shown to the user, but the flow itself goes on.
            return true;
        }

        @Override
        public SmsAuthenticatorStep processStep(SmsAuthenticatorSession session, Credential credential) {
            // Returning to verification lets the user still enter the token that is already valid.
            return VERIFY_TOKEN;
        }

        @Override
        public AuthenticationResult createResult(SmsAuthenticatorSession session) {
            // Marks the OTP/mTAN factor as failed on this refusal result.
            AuthenticationResult res = AuthenticationFailedToken.NEW_TOKEN_REQUEST_REFUSED
                    .createResult()
                    .withAuthenticationFactorInfo(
                            AuthenticationFactorInfo
                                    .failedFactorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_MTAN));
            return addAuthResultMetaData(res, session);
        }
    },

    /**
     * Just give feedback that the token has expired.
     */
    TOKEN_EXPIRED {
        @Override
        public boolean hasUserFeedback(SmsAuthenticatorSession session) {
            return true;
        }

        @Override
        public SmsAuthenticatorStep processStep(SmsAuthenticatorSession session, Credential credential) {
            // The deadline is not reset here, so going back to VERIFY_TOKEN yields TOKEN_EXPIRED
            // again unless the user requests a new token.
            AuditLogger.log(LogTypes.CHECK_CREDENTIAL_SAT, "Token for user \""
                    + session.getUsername() + "\" has expired. Authentication step fails.");
            return VERIFY_TOKEN;
        }

        @Override
        public AuthenticationResult createResult(SmsAuthenticatorSession session) {
            AuthenticationResult res = AuthenticationFailedToken.TOKEN_EXPIRED
                    .createResult()
                    .withAuthenticationFactorInfo(
                            AuthenticationFactorInfo
                                    .failedFactorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_MTAN));
            return addAuthResultMetaData(res, session);
        }
    },

    /**
     * The user has failed to deliver a valid token.<br>
     * If still tries to re-enter a new token, go into {@link #VERIFY_TOKEN} again.
     */
    VERIFICATION_FAILED {
        @Override
        public boolean hasUserFeedback(SmsAuthenticatorSession session) {
            return true;
        }

        @Override
        public SmsAuthenticatorStep processStep(SmsAuthenticatorSession session, Credential credential) {
            // Each pass counts one more failed try, and the counter is never reset in this enum.
            session.increaseNumberOfTries();
            SmsAuthenticatorSettings config = session.getSettings();

            // While within the limit, the deadline is pushed forward so the next attempt has a
            // full validity period. For example, with a maximum of 3, tries 1 to 3 return to
            // VERIFY_TOKEN.
            if (session.getNumberOfTries() <= config.getMaxTokenRetries()) {
                // extend the token validity for the next try
                session.setTokenValidUntil(System.currentTimeMillis() + config.getOtpValidity().toMillis());
                return VERIFY_TOKEN;
            } else {
                // Past the limit the flow stays in this step, which keeps reporting failure and
                // counting tries on each further pass.
                return VERIFICATION_FAILED;
            }
        }

        @Override
        public AuthenticationResult createResult(SmsAuthenticatorSession session) {
            SmsAuthenticatorSettings config = session.getSettings();

            // Uses the same limit as processStep. A count above the maximum gives the final
            // TOKEN_WRONG, otherwise the user is invited to try again.
            AuthenticationResult result = session.getNumberOfTries() > config.getMaxTokenRetries()
                    ? AuthenticationFailedToken.TOKEN_WRONG.createResult()
                    : AuthenticationFailedToken.TOKEN_WRONG_TRY_AGAIN.createResult();

            return addAuthResultMetaData(
                    result.withAuthenticationFactorInfo(
                            AuthenticationFactorInfo
                                    .failedFactorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_MTAN)),
                    session);
        }
    },

    /** The user has successfully entered a valid Token. */
    SUCCESS {
        @Override
        public boolean hasUserFeedback(SmsAuthenticatorSession session) {
            return true;
        }

        @Override
        public SmsAuthenticatorStep processStep(SmsAuthenticatorSession session, Credential credential)
                throws AuthenticatorException {
            // Usage data is written only if the handler supports it; otherwise success needs no
            // further work.
            if (session.getSettings().getMtanHandler().supportsTokenUsageStatistics()) {
                try {
                    MtanItem mtanItem = session.getChosenPhoneNumber();
                    // Records now as the latest use and saves the item, so a later login's
                    // getIndexOfLastUsedActiveToken prefers this number.
                    mtanItem.handleLatestUsage(new Date());
                    session.getSettings().getMtanHandler().storeMtanItem(session.getUsername(), mtanItem);
                } catch (MtanHandlerException e) {
                    throw new AuthenticatorException("Error while updating mTAN token usage statistics", e);
                }
            }
            // Returning SUCCESS again keeps the flow in its final, feedback-giving step.
            return SUCCESS;
        }

        @Override
        public AuthenticationResult createResult(SmsAuthenticatorSession session) {
            AuthenticationResult result = new AuthenticationSuccessful(new AuthenteeImpl(session.getUsername()))
                    .withAuthenticationFactorInfo(
                            AuthenticationFactorInfo
                                    .successfulFactorInfoFromDetail(KnownAuthenticationFactorDetail.OTP_MTAN));
            // Identifies the device used through the chosen item's id, wrapped by
            // MtanUsedDeviceInfo.
            result.addValueToContextData("authTokenId",
                                                         MtanUsedDeviceInfo.of(session.getChosenPhoneNumber().getId()).toString());
            return addAuthResultMetaData(result, session);
        }
    };

    /**
     * Checks whether this step has feedback for the user.
     *
     * @param smsAuthenticatorSession the sms authenticator session
     * @return true, if this step has feedback for the user
     */
    public abstract boolean hasUserFeedback(SmsAuthenticatorSession smsAuthenticatorSession);

    /**
     * Do the core stuff for this step.
     *
     * @param session    this authentication step is processed for
     * @param credential credential for this step. Contains the user's input
     * @return next authentication step
     * @throws AuthenticatorException any unexpected errors or wrong usage, i.e. gateway
     *                               can't send messages
     */
    public abstract SmsAuthenticatorStep processStep(SmsAuthenticatorSession session,
                                                     Credential credential)
            throws AuthenticatorException;


    /**
     * Create the result for the current processed step.
     *
     * @param session session the result is created for
     * @return AuthenticationResult after the step
     * @throws AuthenticatorException any unexpected errors or wrong usage
     */
    public abstract AuthenticationResult createResult(SmsAuthenticatorSession session)
            throws AuthenticatorException;

    /**
     * Adds the common mTAN context values and the authentication method to a result, and returns
     * the same object. A null result passes through unchanged.
     */
    private static AuthenticationResult addAuthResultMetaData(AuthenticationResult result,
            SmsAuthenticatorSession smsAuthenticatorSession) {
        if (result != null) {
            result.addValueToContextData("authPluginClassName",
                    LegacyAuthPluginContextValue.SMS_AUTHENTICATOR.contextValue());
            result.addValueToContextData("authMethodShortDesc", "mTAN/SMS");
            // Fills in default factor info only when none is set, so the explicit failed or
            // successful factor info from other steps is kept.
            result.initializeAuthenticationFactorInfoIfNotSet();
            result.setAuthenticationMethod(KnownAuthenticationMethods.MTAN);
        }
        return result;
    }

    /**
     * Finds the index of the active item with the most recent usage date, scanning from the start.
     * Items without usage data or with a null date are skipped, and if no item qualifies the
     * result is 0.
     */
    private static int getIndexOfLastUsedActiveToken(List<MtanItem> itemList) {
        // With zero or one item no scan is done and 0 is returned, even if that item is inactive
        // or the list is empty.
        if (itemList.size() < 2) {
            return 0;
        }
        // Starting at epoch 0 with a strict after comparison means a tie keeps the earlier index.
        // For example, two items used at the same moment give the lower index.
        Date latestUsed = new Date(0L);
        int latestUsedIndex = 0;
        for (int i = 0; i < itemList.size(); i++) {
            MtanItem currentItem = itemList.get(i);
            Optional<TokenUsage> tokenUsage = currentItem.getTokenUsage();
            if (currentItem.isActive() && tokenUsage.isPresent() && isMoreRecentThanCurrent(latestUsed, currentItem)) {
                latestUsedIndex = i;
                latestUsed = tokenUsage.get().getMostRecentUsageDate();
            }
        }
        return latestUsedIndex;
    }

    /**
     * Returns true only when the item has usage data with a non-null date that is strictly after
     * currentDate; a missing Optional or a null date both count as not more recent.
     */
    private static boolean isMoreRecentThanCurrent(Date currentDate, MtanItem currentItem) {
        Optional<TokenUsage> optionalTokenUsage = currentItem.getTokenUsage();
        if (optionalTokenUsage.isEmpty()) {
            return false;
        }
        Date mostRecentUsageDate = optionalTokenUsage.get().getMostRecentUsageDate();
        if (mostRecentUsageDate == null) {
            return false;
        }
        return mostRecentUsageDate.after(currentDate);
    }
}
