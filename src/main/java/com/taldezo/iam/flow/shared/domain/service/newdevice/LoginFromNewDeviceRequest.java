package com.taldezo.iam.flow.shared.domain.service.newdevice;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceKnownUsers;

/**
 * Component that provides access to request information, e.g. the known users for the login-from-new-device
 * condition.
 * <p>
 * It could also be viewed as the accessor for the request-scope of the login-from-new-device use-case.
 */
public interface LoginFromNewDeviceRequest {
    /**
     * Returns the known users that were sent by the client with this request.
     *
     * @return the known users, or an error indication in case of a corrupted input.
     */
    Result<LoginFromNewDeviceKnownUsers, String> getKnownUsers();
}
