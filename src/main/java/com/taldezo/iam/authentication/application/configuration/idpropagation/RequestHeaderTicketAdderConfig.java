/*
 * Holds the settings for a response adder that asks the gateway in front of the application to add
 * a header to the requests it forwards to backends. Lombok supplies getters, a builder and
 * constructors.
 */
package com.taldezo.iam.authentication.application.configuration.idpropagation;

import com.taldezo.iam.authentication.api.application.configuration.idpropagation.ResponseAdderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(description = "Instructs Airlock Gateway (WAF) to add a request header to backend requests. This requires that an Airlock Gateway is used and configured in IAM.")
public final class RequestHeaderTicketAdderConfig implements ResponseAdderConfig {

	/**
	 * The only mandatory property, naming the header the gateway adds.
	 */
	@StringProperty(optional = false,
			description = "The name of the header.",
			exampleValues = "X-AUTH-TICKET")
	private String headerName;

	/**
	 * Optional text that goes in front of the header content, for example Bearer.
	 */
	@StringProperty(optional = true,
			description = "Header content prefix.",
			exampleValues = "Bearer")
	private String contentPrefix;

	/**
	 * Optional; as its description states, an empty list applies the header on every gateway
	 * mapping rather than on none.
	 */
	@StringListProperty(optional = true,
			description = "This property optionally defines the name of the Airlock Gateway (WAF) mappings on which the header is used. " +
					"If no mapping name is specified, the HTTP header is used on all Airlock Gateway mappings.",
			exampleElements = {"mapping1", "m1", "authappl"})
	private List<String> mappingNames;

}
