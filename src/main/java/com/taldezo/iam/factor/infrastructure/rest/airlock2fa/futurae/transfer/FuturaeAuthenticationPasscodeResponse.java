/*
 * Passcode authentication response that adds no fields of its own. It reuses the parent's JSON
 * mapping, and its equality check also compares the inherited fields.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeAuthenticationPasscodeResponse extends FuturaeImmediateAuthenticationResponse {
}
