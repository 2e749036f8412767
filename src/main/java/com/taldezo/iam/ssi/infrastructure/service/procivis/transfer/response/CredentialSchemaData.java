/*
 * Maps a credential schema JSON response to its name and its claim definitions, skipping unknown
 * properties at both levels.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CredentialSchemaData {
	@JsonProperty("name")
	private String name;

	@JsonProperty("claims")
	private CredentialClaimData[] claims;

	/**
	 * Each schema claim keeps only its id and key, and is nested so that it can be tied to this
	 * schema response.
	 */
	@Data
	@Builder
	@NoArgsConstructor
	@AllArgsConstructor
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CredentialClaimData {
		@JsonProperty("id")
		private String id;

		@JsonProperty("key")
		private String key;
	}
}
