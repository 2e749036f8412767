/*
 * Maps a credential JSON response to its state, issuer DID and claims, with unknown properties
 * skipped during deserialization.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CredentialData {
	/**
	 * ToStringSerializer writes the enum's toString(), which is the constant name here, so a
	 * serialized state reads the same as the incoming text.
	 */
	@JsonProperty("state")
	@JsonSerialize(using = ToStringSerializer.class)
	private CredentialState state;

	@JsonProperty("issuerDid")
	private DidItem issuerDid;

	/**
	 * Claims reuse the proof-request claim type, so the same claim shape is parsed for credentials
	 * and proof inputs.
	 */
	@JsonProperty("claims")
	private ListProofRequestData.ProofInputItem.ProofClaimData[] claims;
}
