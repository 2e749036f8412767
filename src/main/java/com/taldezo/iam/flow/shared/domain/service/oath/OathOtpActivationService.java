package com.taldezo.iam.flow.shared.domain.service.oath;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotFoundException;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.event.OathOtpDeviceActivatedEventFactory;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.impl.persistency.CredentialBeanImpl;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathTokenVerifierDelegate;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OtpCredBeanData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierException;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;
import com.taldezo.iam.core.misc.util.oathotp.OathOtpCredentialGenerator;
import com.taldezo.iam.core.misc.util.oathotp.OathOtpUtilities;
import com.taldezo.iam.core.misc.util.qrcode.QrCodeUtilities;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.domain.model.oath.OathOtpActivationStepSession;
import com.taldezo.iam.flow.shared.domain.model.oath.OathOtpActivationStepSettings;
import com.taldezo.iam.flow.types.api.domain.model.session.KnownMultiFlowType;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * OathOtpActivationService contains the logic for activating a new device. This can contain generating a new secret or
 * activating an already existing OATH OTP device/token. A QR Code can be generated, which includes a OTP URI for Google
 * Authenticator.
 */
public class OathOtpActivationService {
    private static final ELogger LOG = ELoggerFactory.getLogger(OathOtpActivationService.class);

    private final Provider<OathOtpSettings> oathOtpSettings;
    private final Provider<OathOtpActivationStepSettings> settings;
    private final Provider<PrincipalInfo> user;
    private final Provider<OathOtpActivationStepSession> stepSession;
    private final Provider<OathOtpPersistingService> persistingService;
    private final Provider<MultiFlowType> flowType;
    private final Provider<OathOtpDeviceActivatedEventFactory> eventFactory;
    private final Provider<OathTokenVerifierDelegate> oathTokenVerifier;
    private final Provider<HelpdeskLogger> helpdeskLogger;

    @Inject
    public OathOtpActivationService(Provider<OathOtpSettings> oathOtpSettings,
                                    Provider<OathOtpActivationStepSettings> settings,
                                    Provider<PrincipalInfo> user,
                                    Provider<OathOtpActivationStepSession> stepSession,
                                    Provider<OathOtpPersistingService> persistingService,
                                    Provider<MultiFlowType> flowType,
                                    Provider<OathOtpDeviceActivatedEventFactory> eventFactory,
                                    Provider<OathTokenVerifierDelegate> oathTokenVerifier,
                                    Provider<HelpdeskLogger> helpdeskLogger) {
        this.oathOtpSettings = oathOtpSettings;
        this.settings = settings;
        this.user = user;
        this.stepSession = stepSession;
        this.persistingService = persistingService;
        this.flowType = flowType;
        this.eventFactory = eventFactory;
        this.oathTokenVerifier = oathTokenVerifier;
        this.helpdeskLogger = helpdeskLogger;
    }

    /**
     * Prepares the activation data for the activation process and returns them as a {@link OathActivationData} instance.
     */
    public Result<OathActivationData, ActivationError> createActivationData() {
        // Stops at the first failure: load the bean, then generate a new secret or reuse the
        // existing one, then build the QR code. The final step also stores the secret in the step
        // session, which verifyToken reads.
        return loadCredBean(userId().getValue())
                .flatMap(this::prepareCredBean)
                .flatMap(this::generateActivationData);
    }

    /**
     * Verifies the token and saves the secret if it is new and the token was accepted.
     * @return the TokenVerifierResponse
     */
    public TokenVerifierResponse verifyToken(String token) {
        // Calls get() on the load result without checking for failure. Reading the step session
        // below with orElseThrow likewise relies on createActivationData having run earlier in
        // this step session.
        CredentialBean credBean = loadCredBean(userId().getValue()).get();
        // Must be evaluated before the data is replaced on the next line. Afterwards the data is
        // never null, so a self-registration bean would no longer count as new.
        boolean isNewCredential = isNewCredential(credBean);
        // Replaces the loaded data with the secret kept in the step session. The token is then
        // checked against the secret shown in the QR code, not against the stored one.
        credBean.getInitializedCurrent().setData(stepSession.get().getCredBean().orElseThrow().serialize());
        try {
            TokenVerifierResponse verifierResponse = oathTokenVerifier.get().checkToken(userId().getValue(), token, credBean);
            // Only an accepted token for a new or overwritten secret is persisted. A reused
            // existing secret is already stored.
            if (TokenVerifierResponse.TOKEN_ACCEPTED.equals(verifierResponse) && isNewCredential) {
                persistingService.get().persist(userId(), credBean);
            }
            return verifierResponse;
        } catch (PersisterException e) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Could not persist credential after successful validation", e);
        } catch (TokenVerifierException e) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Could not verify token", e);
        }
        return TokenVerifierResponse.UNKNOWN;
    }

    /**
     * Check whether this is a new credential (either no credential exists or the user has to reset the old one).
     */
    private boolean isNewCredential(CredentialBean credBean) {
        // A credential counts as new when no data exists yet, or when overwriting is configured.
        // In the latter case even an existing secret is replaced.
        return Objects.isNull(credBean.getInitializedCurrent().getData()) || isOverwrite();
    }

    /**
     * Checks whether initialization of credential data is necessary.
     */
    private Result<CredentialBean, ActivationError> prepareCredBean(CredentialBean credentialBean) {
        if (isNewCredential(credentialBean)) {
            // new token
            Result<String, EncryptionException> result = OathOtpCredentialGenerator
                    .generateCredData(oathOtpSettings.get().getPassword());

            // A failure to generate or encrypt the secret is reported as NOT_OATH_CREDENTIAL.
            if (result.isFailure()) {
                LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Cannot generate new credential data.", result.getFailure());
                return Result.failure(ActivationError.NOT_OATH_CREDENTIAL);
            }
            // Changes only the in-memory bean. Nothing is persisted until verifyToken accepts a
            // token.
            credentialBean.getInitializedCurrent().setData(result.get());
        } else {
            // existing token: its secret is viewed again
            helpdeskLogger.get().log(this.userId(), "An existing OATH shared secret has been viewed in order to register a device.");
            // Reusing an existing secret exposes it again, so the viewing is recorded both in the
            // helpdesk log and as an event.
            eventFactory.get().publishOathOtpSecretViewedEvent(this.userId());
        }

        return Result.result(credentialBean);
    }

    /**
     * Generates the activation data from the given credential bean.
     * @param credBean the credential bean
     * @return the activation data
     */
    private Result<OathActivationData, ActivationError> generateActivationData(CredentialBean credBean) {
        // The secret is decrypted with the configured password. If that fails, the result is
        // UNSUPPORTED_OATH_CREDENTIAL instead of a new secret.
        OtpCredBeanData otp = OtpCredBeanData.deserialize(credBean.getInitializedCurrent().getStringData());
        try {
            String base32SharedSecret = OathOtpUtilities.encodeBase32ForGoogleAuthenticator(otp
                    .decryptSharedSecret(oathOtpSettings.get().getPassword()));
            String label = oathOtpSettings.get().getOrganizationLabel(credBean);
            String qrUrl = OathOtpUtilities.constructOathOtpQrUrl(userId().getValue(), label, base32SharedSecret, Optional.empty());
            // Stored in the step session only after the secret was decoded successfully.
            // verifyToken depends on this value.
            stepSession.get().setCredBean(otp);

            return createQrCodeImage(qrUrl, base32SharedSecret);
        } catch (DecryptionException e) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Could not decrypt existing OATH OTP secret for user " + LogUtil.logSafeQuote(this.userId().getValue()));
            return Result.failure(ActivationError.UNSUPPORTED_OATH_CREDENTIAL);
        }
    }

    private Result<OathActivationData, ActivationError> createQrCodeImage(String qrUrl, String base32SharedSecret) {
        try {
            // The QR code image is 300 by 300 pixels.
            BufferedImage qrImage = QrCodeUtilities.createQrCodeImage(qrUrl, 300, 300);
            return Result.result(new OathActivationData(base32SharedSecret, qrImage));
        } catch (ViolationException e) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Could not create QR Code for activation.", e);
            // A QR code failure is reported as UNSUPPORTED_OATH_CREDENTIAL as well, so callers
            // cannot tell it apart from a decryption failure.
            return Result.failure(ActivationError.UNSUPPORTED_OATH_CREDENTIAL);
        }
    }

    /**
     * Loads the credential bean belonging to the given username. Depending on the multi flow type either an empty bean
     * is used (user self-registration) or one is loaded from the data store.
     * @param username the username whose credential bean should be loaded
     * @return the credential bean
     * @throws UserEntityNotFoundException if the user does not exist
     */
    @VisibleForTesting
    Result<CredentialBean, ActivationError> loadCredBean(String username) throws UserEntityNotFoundException {
        // user self-registration
        if (KnownMultiFlowType.USER_SELF_REG.equals(flowType.get())) {
            // During self-registration nothing is read from the store. The fresh STRING-encoded
            // bean has null data, so it always counts as a new credential.
            return Result.result(new CredentialBeanImpl(CredentialBean.CredentialDataEncoding.STRING));
        }

        try {
            CredentialBean credBean = oathOtpSettings.get().getCredentialPersister().getPersistentCredentialByUsername(username);
            // An inactive credential is accepted only when overwriting is configured; otherwise
            // loading fails with TOKEN_INACTIVE.
            if (!credBean.isReallyActive()) {
                LOG.debug("OATH credential is not really active.");
                return isOverwrite() ? Result.result(credBean) : Result.failure(ActivationError.TOKEN_INACTIVE);
            }

            CredentialData current = credBean.getInitializedCurrent();
            // Empty data or STRING-encoded data is supported. Any other encoding needs overwriting
            // enabled, or loading fails with NOT_OATH_CREDENTIAL.
            boolean supported = current.getData() == null || current.getEncoding() == CredentialBean.CredentialDataEncoding.STRING;
            return supported || isOverwrite() ? Result.result(credBean) : Result.failure(ActivationError.NOT_OATH_CREDENTIAL);
        } catch (NotFoundException e) {
            // A missing user is logged only at debug level and reported as NO_USER.
            LOG.debug("User not found: " + LogUtil.logSafeQuote(username));
            return Result.failure(ActivationError.NO_USER);
        } catch (PersisterException e) {
            return Result.failure(ActivationError.PERSISTENCE);
        }
    }

    private UserId userId() {
        // Throws NoSuchElementException when no identity is known, so every public method requires
        // an identified user.
        return user.get().getKnownIdentity().orElseThrow().id();
    }

    private boolean isOverwrite() {
        return settings.get().overwriteExistingSecret();
    }

    /**
     * Holds the data necessary for the OATH OTP activation:
     * <ul>
     * <li>{@link #sharedSecret} is used for the Google Authenticator. It is the same secret which can be contained in
     * the {@link #qrCodeImage}.</li>
     * <li>{@link #qrCodeImage} which contains an OTP URI for the Google Authenticator.</li>
     * </ul>
     */
    public record OathActivationData(String sharedSecret, BufferedImage qrCodeImage) {
        /**
         * Encodes the image as a PNG data URI, so it can be embedded without a separate download.
         */
        public URI asEncodedQrCode() {
            return QrCodeUtilities.createPngDataUriFromImage(qrCodeImage);
        }
    }

    /**
     * An indication of all errors that can occur if a new device is activated.
     */
    public enum ActivationError {
        PERSISTENCE,
        TOKEN_INACTIVE,
        NO_USER,
        NOT_OATH_CREDENTIAL,
        UNSUPPORTED_OATH_CREDENTIAL,
    }
}
