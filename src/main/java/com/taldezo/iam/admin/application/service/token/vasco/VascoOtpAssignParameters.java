package com.taldezo.iam.admin.application.service.token.vasco;

import lombok.Value;

import java.util.Optional;

/** Input params for assigning a Vasco OTP token. */
@Value
public class VascoOtpAssignParameters {

    /** New assignee. */
    String userId;

    /** Device to assign. */
    VascoOtpDeviceId deviceId;

    /** Additional info. */
    Optional<String> additionalInformation;

    /** Comment. */
    Optional<String> comment;


    /** @return Additional info is present. */
    public boolean hasAdditionalInformation() {
        // Only presence is checked, so a present empty string counts as given.
        return additionalInformation.isPresent();
    }

     /** @return Comment is present. */
    public boolean hasComment() {
        return comment.isPresent();
    }
}
