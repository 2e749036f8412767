/*
 * Supplies a fixed header that ignores the authentee, the additional information and the runtime
 * parameters. getHeader returns the configured name and value unchanged on every call.
 */
package com.taldezo.iam.core.application.configuration.header;

import com.taldezo.iam.core.domain.model.header.HttpHeader;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Static HTTP header that is always added as configured to the response of the identity propagation.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StaticResponseHeader implements IdentityPropagationResponseHeaderProvider {

	@StringProperty(description = "The name of the response header to be propagated to the HTTP client.",
					optional = false,
					exampleValues = { "Authorization", "X-Access-Token", "Cache-Control" })
	private String name;

	/**
	 * This class applies no encoding, unlike the user-data headers, so the configured value must
	 * already be valid as a header value.
	 */
	@StringProperty(description = "The value of the response header to be propagated to the HTTP client. "
								  + "Ensure the configured value is correctly encoded, e.g. URL encoded, to be used as header value.",
					optional = false,
					exampleValues = { "foo.com", "no-cache" })
	private String value;

	@Override
	public Optional<HttpHeader> getHeader(Authentee authentee,
										  List<KeyMultiValue> additionalInformationToPropagate,
										  Map<String, Object> parameters) {
		// Returns a present Optional on every call, holding a new HttpHeader built from the two
		// configured fields.
		return Optional.of(new HttpHeader(name, value));
	}

}
