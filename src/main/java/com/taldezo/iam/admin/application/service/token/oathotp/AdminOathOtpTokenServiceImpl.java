/*
 * Admin-side layer over the common OATH OTP service. It hides the shared secret from
 * administrators who lack the view-secret permission, and it handles deleting credentials and
 * ordering or cancelling activation letters. Each mutating operation loads the user's
 * CredentialBean through the common service, changes it in place, writes it back through the
 * credential persister from the current OathOtpSettings, and then records a signed log entry.
 * AdminTotpTokenServiceImpl and HotpTokenServiceImpl forward their interface methods to one shared
 * instance of this class.
 */
package com.taldezo.iam.admin.application.service.token.oathotp;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.application.configuration.oathotp.OathOtpTokenController;
import com.taldezo.iam.admin.domain.model.administrator.permissions.AdminappAction;
import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpActivationLetter;
import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpActivationLetterOrder;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.application.service.token.oathotp.CommonOathOtpTokenServiceImpl;
import com.taldezo.iam.common.domain.model.token.oathotp.OathOtpToken;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OtpCredBeanData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import lombok.Builder;

import java.util.Optional;
import java.util.function.UnaryOperator;

@Builder
public class AdminOathOtpTokenServiceImpl {

    /**
     * Decides whether the caller may see shared secrets (VIEW_OATH_OTP_TOKEN_SECRET), both when a
     * token is created and when one is retrieved.
     */
    private final AdminappAccessController accessController;
    private final SigningLogger signingLogger;
    /**
     * Supplies the administrator name that is stored with an activation letter order.
     */
    private final CurrentAdministrator administrator;
    /**
     * Supplies the names of credential context properties that deleteToken clears.
     */
    private final OathOtpTokenController oathOtpTokenController;
    private final CommonOathOtpTokenServiceImpl commonOathOtpTokenService;

    @Inject
    public AdminOathOtpTokenServiceImpl(
            AdminappAccessController accessController,
            SigningLogger signingLogger,
            CurrentAdministrator administrator,
            OathOtpTokenController tokenController,
            CommonOathOtpTokenServiceImpl commonOathOtpTokenService) {
        this.accessController = accessController;
        this.signingLogger = signingLogger;
        this.administrator = administrator;

        this.commonOathOtpTokenService = commonOathOtpTokenService;
        this.oathOtpTokenController = tokenController;
    }

    /**
     * The common service creates and stores the token first. The permission check therefore only
     * masks the returned copy, and the stored credential keeps its secret either way.
     */
    public OathOtpToken createToken(UserId userId) throws ViolationException {
        OathOtpToken token = commonOathOtpTokenService.createToken(userId);

        // hide the shared secret from administrators without permission to view it
        if (!accessController.isActionAllowed(AdminappAction.VIEW_OATH_OTP_TOKEN_SECRET)) {
            // The masked copy keeps every other field of the created token, but its time-based
            // flag is read from the current settings rather than copied from the token.
            return OathOtpToken.of(
                    token.getUserId(),
                    Optional.empty(),
                    token.getOrganizationLabel(),
                    token.getVerificationInformation(),
                    oathOtpSettings().isTimeBased());
        }
        return token;
    }

    /**
     * Returns empty when the credential holds no secret. Otherwise the token's secret is empty if
     * the caller lacks permission, its organization label is null when none is configured, and its
     * counter is read from the credential bean data, which is expected to be present once a secret
     * is.
     */
    public Optional<OathOtpToken> retrieveToken(UserId userId) {
        CredentialBean credBean = getCredentialBean(userId);
        if (!hasSecret(credBean)) {
            return Optional.empty();
        }
        return Optional.of(OathOtpToken.of(
                userId.getValue(),
                getDecryptedSharedSecret(credBean),
                getOrganizationLabel(userId).orElse(null),
                getCredBeanData(credBean).get().getCounter(),
                oathOtpSettings().isTimeBased()));
    }

    /**
     * Reads hasToken before changing anything, because clearing the credential makes a later check
     * always report false. It then cancels any letter order, drops the current and next credential
     * data, deactivates the bean, and blanks the configured context properties. A single persist
     * call writes all of these changes. The bean is written even when no token existed, and in
     * that case the method returns false.
     */
    public boolean deleteToken(UserId userId) {
        boolean tokenExistedBeforeDeletion = hasToken(userId);
        CredentialBean cred = getCredentialBean(userId);
        cred.resetCredentialOrder();

        cred.setCurrent(null);
        cred.setNext(null);
        cred.deactivate();

        // Each configured property is overwritten with null rather than removed.
        for (String contextPropertyToDelete : oathOtpTokenController.getDeletePropertiesWithCredential()) {
            cred.setValueToContextData(contextPropertyToDelete, null);
        }

        // Persisting happens only after all changes are made, so a PersisterException leaves
        // nothing partly written by this method and is rethrown as a FailureException.
        makeCredentialPersistent(userId, cred);
        signingLogger.log("Deleted OATH OTP token for user \"%s\"", userId);
        return tokenExistedBeforeDeletion;
    }

    /**
     * Defined through retrieveToken, so "has a token" means "the credential holds a secret". Each
     * call reloads the credential and the organization label.
     */
    public boolean hasToken(UserId userId) {
        return retrieveToken(userId).isPresent();
    }

    public boolean isAvailableForAdministration(UserId userId) {
        CredentialBean cred = getCredentialBean(userId);
        // The null check means a user with no credential bean is reported as not available, rather
        // than causing an exception.
        return cred != null && cred.isAvailableForAdministration();
    }

    /**
     * A letter exists only when the current credential data has a generation date, and the
     * returned letter carries only that date.
     */
    public Optional<OathOtpActivationLetter> getActivationLetter(UserId userId) {
        CredentialData credentialData = getCredentialBean(userId).getCurrent();
        if (credentialData == null || credentialData.getGenerationDate() == null) {
            return Optional.empty();
        }
        return Optional.of(OathOtpActivationLetter.builder()
                .generationDate(credentialData.getGenerationDate())
                .build());
    }

    public OathOtpActivationLetterOrder getActivationLetterOrder(UserId userId) {
        CredentialBean credentialBean = getCredentialBean(userId);
        // The bean is loaded before this check and reloaded inside hasToken, so the order flag
        // comes from the first load.
        if (!hasToken(userId)) {
            throw new EntityNotFoundException(
                    "Cannot retrieve the activation letter order status. No OATH OTP token present.");
        }
        boolean ordered = credentialBean.getOrderCredentialFlag();
        return OathOtpActivationLetterOrder.builder().ordered(ordered).build();
    }

    /**
     * Throws EntityNotFoundException without touching the bean when there is no token. Otherwise
     * it stores the order with the current administrator's name, persists it, and logs it.
     */
    public void orderActivationLetter(UserId userId) {
        CredentialBean credentialBean = getCredentialBean(userId);

        if (!hasToken(userId)) {
            throw new EntityNotFoundException("Cannot order an activation letter. No OATH OTP token present.");
        }

        credentialBean.orderNewCredential(administrator.getName());
        makeCredentialPersistent(userId, credentialBean);

        signingLogger.log("Ordered a new OATH OTP activation letter for user \"%s\".", userId.getValue());
    }

    public void unorderActivationLetter(UserId userId) {
        CredentialBean credentialBean = getCredentialBean(userId);

        if (!hasToken(userId)) {
            throw new EntityNotFoundException("Cannot unorder an activation letter. No OATH OTP token present.");
        }

        // This is the same reset that deleteToken performs as its first step.
        credentialBean.resetCredentialOrder();
        makeCredentialPersistent(userId, credentialBean);

        signingLogger.log("Canceled OATH OTP activation letter for user \"%s\".", userId.getValue());
    }

    /**
     * The type comes from the global settings, not from the user's credential: isTimeBased true
     * gives TIME_BASED and false gives EVENT_BASED.
     */
    public OathOtpTokenService.OathOtpTokenType getTokenType() {
        return oathOtpSettings().isTimeBased() ? OathOtpTokenService.OathOtpTokenType.TIME_BASED : OathOtpTokenService.OathOtpTokenType.EVENT_BASED;
    }

    /**
     * Passed straight through, with no permission check or signed log entry added at this level.
     */
    public void updateChallenge(UserId userId, UnaryOperator<OtpCredBeanData> update) {
        commonOathOtpTokenService.updateChallenge(userId, update);
    }

    private void makeCredentialPersistent(UserId userId, CredentialBean credBean) {

        // Guava throws a NullPointerException with the message "credential null" before the
        // persister is reached.
        Preconditions.checkNotNull(credBean, "credential null");
        try {
            oathOtpSettings().getCredentialPersister().makeCredentialPersistent(
                    userId.getValue(),
                    credBean);
        } catch (PersisterException e) {
            // The message combines the user id with the persister's message, and the original
            // exception is kept as the cause.
            throw new FailureException(
                    "Error storing credential for user \"" + userId.getValue() + "\": " + e.getMessage(),
                    e);
        }
    }

    private boolean hasSecret(CredentialBean credBean) {
        return commonOathOtpTokenService.hasSecret(credBean);
    }

    /**
     * Without the view-secret permission this returns empty, so retrieveToken still yields a
     * token, just without its secret.
     */
    private Optional<byte[]> getDecryptedSharedSecret(CredentialBean credentialBean) {
        if (accessController.isActionAllowed(AdminappAction.VIEW_OATH_OTP_TOKEN_SECRET)) {
            return commonOathOtpTokenService.getDecryptedSharedSecret(credentialBean);
        }
        return Optional.empty();
    }

    private Optional<String> getOrganizationLabel(UserId userId) {
        return commonOathOtpTokenService.getOrganizationLabel(userId);
    }

    private Optional<OtpCredBeanData> getCredBeanData(CredentialBean credBean) {
        return commonOathOtpTokenService.getCredBeanData(credBean);
    }

    /**
     * The settings are fetched from the common service on every call rather than cached here.
     */
    private OathOtpSettings oathOtpSettings() {
        return commonOathOtpTokenService.oathOtpSettings();
    }

    private CredentialBean getCredentialBean(UserId userId) {
        return commonOathOtpTokenService.getCredentialBean(userId);
    }
}
