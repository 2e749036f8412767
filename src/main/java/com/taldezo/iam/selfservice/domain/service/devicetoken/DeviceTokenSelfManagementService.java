/*
 * Wraps an optional device token repository behind per-user operations. Each public method first
 * resolves the repository through repository(), so a missing repository stops the call before
 * anything is read or written. Registration creates the token, applies the optional label and
 * serial, then saves and assigns it. Deletion looks the token up under the user's name before
 * removing it. Results are handed out as DeviceTokenInfo views rather than as the repository's
 * DeviceToken objects.
 */
package com.taldezo.iam.selfservice.domain.service.devicetoken;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.device.DeviceTokenId;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceToken;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenInfo;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenRepository;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.RegisterDeviceTokenRequest;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

/**
 * Lets an authenticated user list, register and delete their own device tokens. The repository is
 * empty when no device token settings are configured; every operation then fails with a
 * configuration error.
 */
public class DeviceTokenSelfManagementService {

    /**
     * Empty when the injector supplies no repository; it is read only through repository().
     */
    private final Optional<DeviceTokenRepository> deviceTokenRepository;

    @Inject
    public DeviceTokenSelfManagementService(Optional<DeviceTokenRepository> deviceTokenRepository) {
        this.deviceTokenRepository = deviceTokenRepository;
    }

    /**
     * Only enabled tokens whose validity range contains the current time, oldest first.
     */
    public List<DeviceTokenInfo> getEnabledAndValidDeviceTokens(String username) {
        // Each repository token becomes a DeviceTokenInfo in the same order, and toList() returns
        // an unmodifiable list.
        return repository().getEnabledAndValidDeviceTokens(username).stream()
                .map(DeviceTokenInfo::deviceTokenInfo)
                .toList();
    }

    /**
     * Creates a token with the given public key, sets the optional label and serial and assigns
     * it to the requesting user, who is also recorded as the assigning user.
     */
    public DeviceTokenInfo registerDeviceToken(RegisterDeviceTokenRequest request) {
        DeviceTokenRepository repository = repository();
        String username = request.getUserId().getValue();
        // Label and serial are set on the new object before updateAndAssignToken, so that the
        // update call includes them.
        DeviceToken deviceToken = repository.createNewDeviceToken(username, request.getEcJwk());
        request.getDeviceLabel().ifPresent(deviceToken::setLabel);
        request.getDeviceSerial().ifPresent(deviceToken::setSerial);
        // The same username goes in as the owner and as the assigning user, because users register
        // tokens for themselves.
        repository.updateAndAssignToken(deviceToken, username, username);
        return DeviceTokenInfo.deviceTokenInfo(deviceToken);
    }

    /**
     * Deletes the token only if it belongs to the user.
     *
     * @return false if the user has no token with this ID
     */
    public boolean deleteDeviceToken(UserId userId, DeviceTokenId deviceTokenId) {
        DeviceTokenRepository repository = repository();
        String username = userId.getValue();
        // Looking the token up under this username is the ownership check: an ID that exists but
        // belongs to another user also returns false here, and that token is left in place.
        if (repository.getDeviceToken(username, deviceTokenId.id()).isEmpty()) {
            return false;
        }
        repository.removeToken(deviceTokenId.id(), username);
        return true;
    }

    private DeviceTokenRepository repository() {
        // Returns the repository, or throws ServiceConfigurationException with this message when
        // it is empty.
        return ServiceConfigurationException.checkPresent(deviceTokenRepository, "Device token settings are required.");
    }
}
