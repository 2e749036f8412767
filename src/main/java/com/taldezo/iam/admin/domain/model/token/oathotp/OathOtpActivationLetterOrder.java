/*
 * Immutable value, created through its builder, recording only whether an activation letter has
 * been ordered.
 */
package com.taldezo.iam.admin.domain.model.token.oathotp;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class OathOtpActivationLetterOrder {
    private final boolean ordered;
}
