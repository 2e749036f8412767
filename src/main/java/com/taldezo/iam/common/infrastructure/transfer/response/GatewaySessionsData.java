/*
 * JSON:API resource carrying an id and a list of gateway sessions; the jsonapi-converter
 * annotations bind the resource type and id, and unknown JSON properties are ignored.
 */
package com.taldezo.iam.common.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.jasminb.jsonapi.annotations.Id;
import com.github.jasminb.jsonapi.annotations.Type;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The resource type string must match the incoming document's type for the converter to map it to
 * this class.
 */
@Type("com.taldezo.waf.status.sessions")
@Getter
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GatewaySessionsData {

	@Id
    private String id;

	@JsonProperty("sessions")
	private List<GatewaySessionData> sessions;

}
