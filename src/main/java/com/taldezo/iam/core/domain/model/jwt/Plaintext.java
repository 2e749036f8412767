/*
 * Carries plain text as a single string value object.
 */
package com.taldezo.iam.core.domain.model.jwt;

import lombok.Value;

@Value
public class Plaintext {
    String value;
}
