/*
 * Turns account, device and message domain objects into signed POST requests for the
 * transaction-approval endpoint and, in one case, the exchange-token endpoint. Each public method
 * unwraps domain ids to plain strings and builds one transfer object through a private static
 * helper. It gets extra infos from the ExtraInfoProcessor the provider returns at call time. The
 * finished object goes to FuturaeRequestFactory, which serializes and signs it. Methods that have
 * a concrete device pass it to toExtraInfosWithDevice; the others either send ALL_DEVICES_ID or no
 * device id, and call toExtraInfosForUnknownDevice. The class keeps no mutable state of its own.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileOnlyRedirectUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FASessionId;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.ExtraInfoProcessor;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.ExtraInfos;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeMobileOnlyApprovalRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOfflineQrCodeApprovalRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOneTouchApprovalRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOnlineQrCodeApprovalRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken.FuturaeSessionExchangeTokensRequest;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessage;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.Optional;

public final class FuturaeMessageApprovalRequestFactory {

    /*
     * This device ID is used to notify all devices for a user when no specific
     * device ID is specified.
     */
    private static final String ALL_DEVICES_ID = "all";

    /**
     * Shared signer and serializer for every request built here, so all of them carry the same
     * kind of authentication headers.
     */
    private final FuturaeRequestFactory requestFactory;
    /**
     * Held as a Provider and resolved inside each public method, so the processor is looked up
     * when a request is built rather than when this factory is constructed.
     */
    private final Provider<ExtraInfoProcessor> extraInfoProcessor;

    @Inject
    public FuturaeMessageApprovalRequestFactory(
            final FuturaeRequestFactory requestFactory,
            final Provider<ExtraInfoProcessor> extraInfoProcessor) {
        this.requestFactory = requestFactory;
        this.extraInfoProcessor = extraInfoProcessor;
    }

    /**
     * The fourth constructor argument is true here and false in newPushRequest. Both helpers build
     * the same request type, and that flag is their only difference.
     */
    private static FuturaeOneTouchApprovalRequest newPushAndOfflineQrCodeRequest(
            final String userId,
            final String deviceId,
            final String type,
            final ExtraInfos infos) {
        return new FuturaeOneTouchApprovalRequest(userId, deviceId, type, true, infos);
    }

    private static FuturaeOneTouchApprovalRequest newPushRequest(final String userId,
            final String deviceId,
            final String type,
            final ExtraInfos infos) {
        return new FuturaeOneTouchApprovalRequest(userId, deviceId, type, false, infos);
    }

    /**
     * Unlike the push variants, this request carries no message type. Only the user, the device
     * and the extra infos are sent.
     */
    private static FuturaeOfflineQrCodeApprovalRequest newOfflineQrCodeRequest(
            final String userId,
            final String deviceId,
            final ExtraInfos infos) {
        return new FuturaeOfflineQrCodeApprovalRequest(userId, deviceId, infos);
    }

    /**
     * The redirect URI and timeout may be null. Callers pass null whenever their Optional is
     * empty, and the value is handed to the transfer object unchanged.
     */
    private static FuturaeOnlineQrCodeApprovalRequest newOnlineQrCodeRequest(
            final String userId,
            @Nullable final String mobileAuthRedirectUri,
            final String type,
            final ExtraInfos infos,
            final @Nullable Integer sessionTimeoutSeconds) {
        return new FuturaeOnlineQrCodeApprovalRequest(userId, mobileAuthRedirectUri, type, infos, sessionTimeoutSeconds);
    }

    /**
     * The device id is always ALL_DEVICES_ID at the only call site. The redirect URI is null when
     * the caller's Optional is empty.
     */
    private static FuturaeMobileOnlyApprovalRequest newMobileOnlyRequest(
            final String userId,
            final String deviceId,
            @Nullable final String mobileAuthRedirectUri,
            final String type,
            final ExtraInfos infos) {
        return new FuturaeMobileOnlyApprovalRequest(userId, deviceId, mobileAuthRedirectUri, type, infos);
    }

    /**
     * Uses the flag value true and a concrete device id; the extra infos are derived from both the
     * device and the message.
     */
    public RestRequest approveTransactionWithOneTouchAndOfflineQrCodeRequestFor(
            final Airlock2FAAccountId accountId,
            final Airlock2FAAuthDevice device,
            final Airlock2FAMessage transactionInformation) throws JsonProcessingException {

        return requestFactory.createPostRequest(
                FuturaeAuthApiAuthenticationPath.AUTH_TRANSACTION.path(),
                newPushAndOfflineQrCodeRequest(
                        accountId.getId(),
                        device.getId().getId(),
                        transactionInformation.getType(),
                        extraInfoProcessor.get().toExtraInfosWithDevice(
                                device,
                                transactionInformation)));
    }

    /**
     * Same inputs and endpoint as the method above. It differs only in building the request with
     * the flag set to false.
     */
    public RestRequest approveTransactionWithPushRequestFor(
            final Airlock2FAAccountId accountId,
            final Airlock2FAAuthDevice device,
            final Airlock2FAMessage transactionInformation) throws JsonProcessingException {

        return requestFactory.createPostRequest(
                FuturaeAuthApiAuthenticationPath.AUTH_TRANSACTION.path(),
                newPushRequest(
                        accountId.getId(),
                        device.getId().getId(),
                        transactionInformation.getType(),
                        extraInfoProcessor.get().toExtraInfosWithDevice(
                                device,
                                transactionInformation)));
    }

    /**
     * No device is known here, so the literal "all" goes out as the device id and the extra infos
     * are built without device data.
     */
    public RestRequest approveTransactionWithPushToAllRequestFor(
            final Airlock2FAAccountId accountId,
            final Airlock2FAMessage transactionInformation) throws JsonProcessingException {

        return requestFactory.createPostRequest(
                FuturaeAuthApiAuthenticationPath.AUTH_TRANSACTION.path(),
                newPushRequest(
                        accountId.getId(),
                        ALL_DEVICES_ID,
                        transactionInformation.getType(),
                        extraInfoProcessor.get().toExtraInfosForUnknownDevice(transactionInformation)));
    }

    /**
     * The message contributes only extra infos here; its type is not read.
     */
    public RestRequest approveTransactionWithOfflineQrCodeRequestFor(
            final Airlock2FAAccountId accountId,
            final Airlock2FAAuthDevice device,
            final Airlock2FAMessage message) throws JsonProcessingException {

        return requestFactory.createPostRequest(
                FuturaeAuthApiAuthenticationPath.AUTH_TRANSACTION.path(),
                newOfflineQrCodeRequest(
                        accountId.getId(),
                        device.getId().getId(),
                        extraInfoProcessor.get().toExtraInfosWithDevice(
                                device,
                                message)));
    }

    /**
     * The request has no device id field at all. The timeout is truncated to whole seconds and
     * then narrowed with Long::intValue, so PT90.7S becomes 90, and a value above
     * Integer.MAX_VALUE seconds wraps around. An empty Optional is sent as null.
     */
    public RestRequest approveTransactionWithOnlineQrCodeRequestFor(
            final Airlock2FAAccountId accountId,
            final Optional<Airlock2FAMobileOnlyRedirectUri> mobileAuthRedirectUri,
            final Airlock2FAMessage message,
            final Optional<Duration> sessionTimeout) throws JsonProcessingException {

        return requestFactory.createPostRequest(
                FuturaeAuthApiAuthenticationPath.AUTH_TRANSACTION.path(),
                newOnlineQrCodeRequest(
                        accountId.getId(),
                        mobileAuthRedirectUri.map(Airlock2FAMobileOnlyRedirectUri::getUri).orElse(null),
                        message.getType(),
                        extraInfoProcessor.get().toExtraInfosForUnknownDevice(message),
                        sessionTimeout.map(Duration::toSeconds).map(Long::intValue).orElse(null)));
    }

    /**
     * The redirect URI and message type are sent together with "all" as the device. The extra
     * infos are built as for an unknown device.
     */
    public RestRequest approveTransactionWithMobileOnlyRequestFor(
            final Airlock2FAAccountId accountId,
            final Optional<Airlock2FAMobileOnlyRedirectUri> mobileAuthRedirectUri,
            final Airlock2FAMessage message) throws JsonProcessingException {

        return requestFactory.createPostRequest(
                FuturaeAuthApiAuthenticationPath.AUTH_TRANSACTION.path(),
                newMobileOnlyRequest(
                        accountId.getId(),
                        ALL_DEVICES_ID,
                        mobileAuthRedirectUri.map(Airlock2FAMobileOnlyRedirectUri::getUri).orElse(null),
                        message.getType(),
                        extraInfoProcessor.get().toExtraInfosForUnknownDevice(message)));
    }

    /**
     * Targets the exchange-token path rather than AUTH_TRANSACTION. The lifetime is cast to int
     * seconds, so PT2M gives 120 and fractions of a second are dropped. The count, URI schema and
     * domain are passed through unchecked.
     */
    public RestRequest fetchAuthenticationExchangeTokensRequest(
            final Airlock2FAAccountId accountId,
            final Airlock2FASessionId sessionId,
            final Duration exchangeTokenLifetime,
            final int totalExchangeTokens,
            final String uriSchema,
            final String associatedDomain) throws JsonProcessingException {

        return requestFactory.createPostRequest(
                FuturaeAuthApiExchangeTokensPath.TRANSACTION_EXCHANGE_TOKENS.path(),
                new FuturaeSessionExchangeTokensRequest(
                        accountId.getId(),
                        sessionId.getSessionId(),
                        (int)exchangeTokenLifetime.getSeconds(),
                        totalExchangeTokens,
                        uriSchema,
                        associatedDomain));
    }
}
