/*
 * Completes a device token registration in a flow. It registers the public key, serial and label
 * from the change description for the flow's known user through DeviceTokenSelfManagementService,
 * then logs to the signing and helpdesk logs and returns the new token's ID under deviceTokenId.
 * The flow framework selects the handler through handlesChangeOfType before calling applyChange.
 * The principal and the service are injected as providers and resolved on each call.
 */
package com.taldezo.iam.selfservice.domain.service.devicetoken;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenInfo;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.RegisterDeviceTokenRequest;
import com.taldezo.iam.flow.shared.domain.model.step.apply.ApplyChangeHandler;
import com.taldezo.iam.flow.shared.domain.model.step.devicetoken.DeviceTokenRegistrationChangeDescription;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.selfservice.application.configuration.step.apply.ApplyDeviceTokenRegistrationConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;

/**
 * Stores the device token that the Device Token Registration Step kept in the flow, for the user of the flow, with
 * the device token settings of the handler. The new token's ID is the response data, so that the device can later
 * retrieve its challenges.
 */
@LogicForConfig(ApplyDeviceTokenRegistrationConfig.class)
public final class ApplyDeviceTokenRegistrationChange implements ApplyChangeHandler<DeviceTokenRegistrationChangeDescription> {

    /**
     * The key of the single entry in the map that applyChange returns; it is package-visible, so
     * code in the same package can read the ID back.
     */
    static final String DEVICE_TOKEN_ID = "deviceTokenId";

    private final Provider<PrincipalInfo> user;
    private final Provider<DeviceTokenSelfManagementService> service;
    private final SigningLogger signingLogger;
    private final HelpdeskLogger helpdeskLogger;

    @Inject
    public ApplyDeviceTokenRegistrationChange(Provider<PrincipalInfo> user,
            Provider<DeviceTokenSelfManagementService> service, SigningLogger signingLogger,
            HelpdeskLogger helpdeskLogger) {
        this.user = user;
        this.service = service;
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
    }

    @Override
    public Map<String, Object> applyChange(DeviceTokenRegistrationChangeDescription change) {
        // orElseThrow makes the call fail when the principal has no known identity, and this
        // happens before any token is created.
        String username = user.get().getKnownIdentity().orElseThrow().id().getValue();
        // Serial and label are passed as the change holds them; the service sets them on the new
        // token only when the request contains them, and it fails with a configuration error when
        // no device token repository is configured.
        DeviceTokenInfo deviceToken = service.get().registerDeviceToken(
                RegisterDeviceTokenRequest.builder(username, change.getPublicKey())
                        .deviceSerial(change.getSerial())
                        .deviceLabel(change.getLabel())
                        .build());
        // Both log entries come only after a successful registration, and both name the new token
        // ID.
        signingLogger.log("User " + LogUtil.quote(username) + " registered device token with ID "
                + LogUtil.quote(deviceToken.getId()));
        helpdeskLogger.log(username, "Registered device token with ID " + LogUtil.quote(deviceToken.getId()));
        // For example, a new token with ID abc yields {deviceTokenId=abc}. Map.of gives an
        // unmodifiable map and would reject a null ID.
        return Map.of(DEVICE_TOKEN_ID, deviceToken.getId());
    }

    @Override
    public <S extends ChangeDescriptionFlowAttribute<S>> boolean handlesChangeOfType(Class<S> type) {
        // True for DeviceTokenRegistrationChangeDescription and its supertypes, so a broader
        // change type asked by the framework also selects this handler.
        return type.isAssignableFrom(DeviceTokenRegistrationChangeDescription.class);
    }
}
