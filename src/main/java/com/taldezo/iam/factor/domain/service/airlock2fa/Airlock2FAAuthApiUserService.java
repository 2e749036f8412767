/*
 * Declares how to unenroll one device, given by its device ID, from the Airlock 2FA account given
 * by its account ID.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;

public interface Airlock2FAAuthApiUserService {
    void unenrollDevice(Airlock2FAAccountId airlock2FAAccountId, Airlock2FADeviceId airlock2FADeviceId);
}
