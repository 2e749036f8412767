/*
 * An immutable builder-made value pairing a user id with an issuer.
 */
package com.taldezo.iam.common.application.service.password.command;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class OrderPassword {
    String userId;
    String issuer;

}
