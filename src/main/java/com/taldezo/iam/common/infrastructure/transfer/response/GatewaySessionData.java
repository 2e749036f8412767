/*
 * Holds one session id read from the JSON property "sid"; unknown properties in the incoming JSON
 * are ignored rather than failing deserialization.
 */
package com.taldezo.iam.common.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GatewaySessionData {

	@JsonProperty("sid")
	private String sid;

}
