/*
 * Declares admin-side device operations for a 2FA account: listing enrolled devices split into app
 * and hardware lists, looking up a device's assignee, and unenrolling a device.
 */
package com.taldezo.iam.admin.domain.service.token.airlock2fa;

import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAAdminAppDevice;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAdminApiException;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareDevice;

import java.util.List;

public interface Airlock2FAAdminApiDeviceService {

    AdminDevices getEnrolledDevices(Airlock2FAAccountId accountId) throws Airlock2FAAdminApiException;

    String getDeviceAssignee(Airlock2FADeviceId deviceId) throws Airlock2FAAdminApiException;

    /**
     * Unlike the two lookups, unenrolment declares no checked exception.
     */
    void unenrollDevice(Airlock2FADeviceId deviceId);

    interface AdminDevices {

        List<Airlock2FAAdminAppDevice> appDevices();

        List<Airlock2FAAdminHardwareDevice> hardwareDevices();
    }
}
