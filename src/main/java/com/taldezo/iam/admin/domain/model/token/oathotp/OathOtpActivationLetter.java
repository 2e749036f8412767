/*
 * Immutable value, created through its builder, holding only the date an activation letter was
 * generated.
 */
package com.taldezo.iam.admin.domain.model.token.oathotp;

import lombok.Builder;
import lombok.Getter;

import java.util.Date;

@Getter
@Builder
public class OathOtpActivationLetter {
    private final Date generationDate;
}
