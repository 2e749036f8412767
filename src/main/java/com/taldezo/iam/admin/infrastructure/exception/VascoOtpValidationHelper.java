/*
 * Holds the attribute names used for Vasco OTP device requests and builds the violation raised
 * when a device is not assigned to a user. The class cannot be instantiated, so callers use only
 * its static constants and factory method.
 */
package com.taldezo.iam.admin.infrastructure.exception;

import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceId;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;

public final class VascoOtpValidationHelper {

    /**
     * Attribute name for {@link VascoOtpDeviceId}.
     */
    public static final String DEVICE_ID_PARAM = "deviceId";

    public static final String ADDITIONAL_INFORMATION_PARAM = "additionalInformation";
    public static final String COMMENT_PARAM = "comment";
    public static final String VALID_FROM_PARAM = "validFrom";
    public static final String VALID_TO_PARAM = "validTo";

    // constructor

    private VascoOtpValidationHelper() {
    }

    // methods

    public static ViolationException deviceNotAssignedToUserException(final String userId,
            final VascoOtpDeviceId deviceId) {
        // The device ID is concatenated through its toString, while the user ID is passed through
        // LogUtil.quote, so the two values are rendered differently in the message.
        return new ViolationException(
            "Vasco OTP device " + deviceId + " is not assigned to user " + LogUtil.quote(userId));
    }

}
