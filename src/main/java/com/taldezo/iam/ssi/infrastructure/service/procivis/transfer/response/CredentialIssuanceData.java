/*
 * Carries the two links returned when a credential issuance is started, a plain URL and an app
 * URL, with extra JSON properties ignored.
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
public class CredentialIssuanceData {
	@JsonProperty("url")
	private String url;

	@JsonProperty("appUrl")
	private String appUrl;
}
