/*
 * Deserialization target for an authentication status check that reuses all fields of
 * FuturaeImmediateAuthenticationResponse unchanged and ignores unknown JSON properties.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties( ignoreUnknown = true)
public class FuturaeCheckAuthenticationStatusResponse extends FuturaeImmediateAuthenticationResponse {

}
