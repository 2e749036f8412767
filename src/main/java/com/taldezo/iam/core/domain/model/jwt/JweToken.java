/*
 * Carries a JWE token as a single string value object.
 */
package com.taldezo.iam.core.domain.model.jwt;

import lombok.Value;

@Value
public class JweToken {
    String value;
}
