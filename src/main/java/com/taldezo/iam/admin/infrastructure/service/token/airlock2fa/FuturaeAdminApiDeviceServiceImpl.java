/*
 * Reads an account's enrolled devices from the Futurae Admin API and splits them by their type
 * string. Entries typed "android" or "ios" become app devices. Each "hwtoken" entry gets a second
 * request for its hardware token record before it is mapped. Entries of any other type end up in
 * neither list. The service can also look up the user a single device is assigned to and unenroll
 * a device. Every request goes through invokeAndMap or invoke, which send it on the shared
 * RestClient and turn an error response into an Airlock2FAAdminApiException carrying a context
 * message.
 */
package com.taldezo.iam.admin.infrastructure.service.token.airlock2fa;

import com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAHardwareTokenSettings;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAAdminAppDevice;
import com.taldezo.iam.admin.domain.service.token.airlock2fa.Airlock2FAAdminApiDeviceService;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAdminApiException;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareDevice;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeHardwareDevice;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeResponseReader;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAdminUserDeviceResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeHardwareToken;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeUserDevice;

import jakarta.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

@SuppressWarnings({"java:S6206", "java:S1610", "java:S2637"})
public final class FuturaeAdminApiDeviceServiceImpl implements Airlock2FAAdminApiDeviceService {

    private final RestClient restClient;
    private final FuturaeAdminApiRequestFactory requestFactory;
    // Only read for the token-sharing flag, which decides whether fetched hardware tokens are
    // checked for multiple assignments.
    private final Airlock2FAHardwareTokenSettings settings;

    @Inject
    public FuturaeAdminApiDeviceServiceImpl(
            RestClient restClient,
            FuturaeAdminApiRequestFactory requestFactory,
            Airlock2FAHardwareTokenSettings settings
    ) {
        this.restClient = restClient;
        this.requestFactory = requestFactory;
        this.settings = settings;
    }

    /**
     * Returns the account's enrolled app and hardware devices.
     *
     * @param accountId account ID, as returned by the Admin API
     * @return the enrolled devices
     * @throws Airlock2FAAdminApiException if the request fails for any reason
     */
    @Override
    public AdminDevices getEnrolledDevices(Airlock2FAAccountId accountId) throws Airlock2FAAdminApiException {
        // A single request returns every device of the account, and the same list is filtered
        // twice below.
        FuturaeAdminUserDeviceResponse response = getEnrolledUserDevices(accountId);
        // The hardware branch issues one extra request per hwtoken device, so an account with 3
        // hardware devices costs 4 calls in total. Nothing here catches a failure of those
        // lookups.
        return new AdminDevicesImpl(
                FuturaeAdminApiDeviceResponseMapper.toAppDevices(filterAppDevices(response.getDevices())),
                FuturaeAdminApiDeviceResponseMapper.toHardwareDevices(enhanceHardwareDevicesWithTokenModel(response.getDevices()))
        );
    }

    /**
     * Returns the assignee of the device with the given ID.
     *
     * @param deviceId device ID, as returned by the Admin API
     * @return assignee ID
     * @throws Airlock2FAAdminApiException if the request fails for any reason
     */
    @Override
    public String getDeviceAssignee(Airlock2FADeviceId deviceId) throws Airlock2FAAdminApiException {
        // Fetches the single device record by its ID; the ID is quoted by LogUtil before it goes
        // into the error text.
        var response = invokeAndMap(
                requestFactory.getDevice(deviceId.getId()),
                "Could not get device with ID %s".formatted(LogUtil.quote(deviceId.getId())),
                FuturaeUserDevice.class
        );
        // The device record's user ID field is what this method reports as the assignee.
        return response.getUserId();
    }

    // Type matching is exact and case-sensitive, and it is null-safe because the constant is on
    // the left. For example, types [ios, hwtoken, android, sms] keep only the ios and android
    // entries.
    private Collection<FuturaeUserDevice> filterAppDevices(List<FuturaeUserDevice> devices) {
        return devices.stream()
                .filter(d -> "android".equals(d.getType()) || "ios".equals(d.getType()))
                .collect(Collectors.toList());
    }

    // With the same example types, only the hwtoken entry passes, and its token is then fetched
    // and paired with it.
    private Collection<FuturaeHardwareDevice> enhanceHardwareDevicesWithTokenModel(List<FuturaeUserDevice> devices) {
        return devices.stream()
                .filter(d -> "hwtoken".equals(d.getType()))
                .map(this::getHardwareDevice)
                .collect(Collectors.toList());
    }

    private FuturaeHardwareDevice getHardwareDevice(FuturaeUserDevice userDevice) {
        // Keeps the original device record together with the separately fetched token record so
        // both can be mapped together.
        return new FuturaeHardwareDevice(userDevice, getHardwareToken(userDevice.getHardwareTokenId()));
    }

    private FuturaeHardwareToken getHardwareToken(String hardwareTokenId) {
        FuturaeHardwareToken token = invokeAndMap(
                requestFactory.getHardwareToken(hardwareTokenId),
                "Could not get hardware token for user device with id %s".formatted(LogUtil.quote(hardwareTokenId)),
                FuturaeHardwareToken.class
        );
        // This check only logs a warning; the token is returned either way.
        if (!settings.shareHardwareTokensAmongUsers()) {
            MultipleAssignmentHelper.warnOnMultipleAssignments(token);
        }
        return token;
    }

    /**
     * Remove the device from the user.
     *
     * @param deviceId device ID, as returned by the Admin API
     * @throws Airlock2FAAdminApiException if the request fails for any reason
     */
    @Override
    public void unenrollDevice(Airlock2FADeviceId deviceId) {
        // The response body is not read; the call only checks the response for an error.
        invoke(requestFactory.unenrollDevice(deviceId.getId()), "Could not unenroll device with id %s".formatted(LogUtil.quote(deviceId.getId())));
    }

    private FuturaeAdminUserDeviceResponse getEnrolledUserDevices(Airlock2FAAccountId accountId) {
        return invokeAndMap(
                requestFactory.getEnrolledDevices(accountId.getId()),
                "Could not get devices for user with id %s".formatted(LogUtil.quote(accountId.getId())),
                FuturaeAdminUserDeviceResponse.class);
    }

    // The error message is built as errorInfo, then ". ", then the string form of the reported
    // error, so the cause ends up only in the text.
    private void invoke(RestRequest request, String errorInfo) {
        restClient.send(request, response -> FuturaeResponseReader.ifErrorResponseThrow(
                response,
                request,
                e -> new Airlock2FAAdminApiException(errorInfo + ". " + e)));
    }

    private <T> T invokeAndMap(RestRequest request, String errorInfo, Class<T> responseClass) {
        // Unlike invoke, this passes the context message and the reported error to the exception
        // as separate arguments.
        return restClient.read(request, response -> FuturaeResponseReader.readResponse(response, responseClass, request).
                orElseThrow(e -> new Airlock2FAAdminApiException(errorInfo, e)));
    }

    // Lombok's @Value makes the two fields private and final, and fluent accessors name the
    // getters appDevices() and hardwareDevices(). @AllArgsConstructor supplies the two-list
    // constructor used by getEnrolledDevices.
    @Value
    @Accessors(fluent = true)
    @AllArgsConstructor
    public static class AdminDevicesImpl implements AdminDevices {
        List<Airlock2FAAdminAppDevice> appDevices;
        List<Airlock2FAAdminHardwareDevice> hardwareDevices;

        /**
         * Creates an instance without any devices.
         */
        public AdminDevicesImpl() {
            // Uses immutable empty lists, so callers of the no-device instance cannot add to it.
            appDevices = List.of();
            hardwareDevices = List.of();
        }
    }
}
