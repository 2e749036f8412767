package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.EmptyDeviceRenameData;

import java.util.function.Consumer;

public interface Airlock2FAAuthApiDeviceManagementService {
    void modifyDeviceDisplayName(Airlock2FADeviceId deviceId, Airlock2FADeviceDisplayName displayName);

    /**
     * Unlike modifyDeviceDisplayName, takes the username as a plain String and returns a Consumer
     * of EmptyDeviceRenameData.
     */
    Consumer<EmptyDeviceRenameData> renameInvalidDeviceDisplayName(String username);
}
