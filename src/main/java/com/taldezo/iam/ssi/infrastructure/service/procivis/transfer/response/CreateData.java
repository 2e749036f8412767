/*
 * Maps the JSON response to a create call down to its single id field, dropping any other
 * properties in the reply instead of failing on them.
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
public class CreateData {
	@JsonProperty("id")
	private String id;
}
