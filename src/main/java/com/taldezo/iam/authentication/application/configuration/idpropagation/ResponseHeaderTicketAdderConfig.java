/*
 * Holds the single setting of a response adder that puts a ticket string into a response header,
 * with Lombok-generated getters, builder and constructors.
 */
package com.taldezo.iam.authentication.application.configuration.idpropagation;

import com.taldezo.iam.authentication.api.application.configuration.idpropagation.ResponseAdderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(description = "Adds a ticket string as a response header.")
public final class ResponseHeaderTicketAdderConfig implements ResponseAdderConfig {

	/**
	 * Required; a no-arguments instance leaves it null until it is set.
	 */
	@StringProperty(optional = false,
			description = "The name of the header.",
			exampleValues = "X-AUTH_TICKET")
	private String headerName;

}
