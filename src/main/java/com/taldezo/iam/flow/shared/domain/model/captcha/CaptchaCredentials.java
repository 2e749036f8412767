/*
 * Immutable value pairing a captcha site key with its secret key, with getters, equality, toString
 * and an all-arguments constructor generated by Lombok.
 */
package com.taldezo.iam.flow.shared.domain.model.captcha;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class CaptchaCredentials {
    String siteKey;
    String secretKey;
}
