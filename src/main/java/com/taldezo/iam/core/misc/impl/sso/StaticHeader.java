/*
 * Supplies one fixed HTTP header for propagation: getHeaders wraps the configured name, value and
 * mapping names in a single HttpHeaderPropagation and ignores the authentee, the additional
 * information and the parameters, so every call yields the same header.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * A {@link HeaderConfiguration} that has static values. These are configured manually and do not depend on the
 * request or the current user.
 */
@Plugin(description = "Holds information about statically configured values to put in a HTTP "
		+ "header using the back-end Airlock control API.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StaticHeader implements HeaderConfiguration {

	/**
	 * Used verbatim as the header name; no validation or trimming happens here.
	 */
	@StringProperty(description = "The name of an additional static header to be propagated to the "
			+ "back-end application. The value of the header is defined by the corresponding value-property.",
			optional = false, exampleValues = {"mandate", "stage"})
	private String name;

	@StringProperty(description = "The value of an additional static header to be propagated to the " +
			"back-end application.", optional = false, exampleValues = {"foo.com", "PROD"})
	private String value;

	/**
	 * Passed as is to HttpHeaderPropagation; according to the property description, naming no
	 * mapping means the header is used on all mappings.
	 */
	@StringListProperty(
			description = """
					For each header, this property optionally defines the name of the Airlock Gateway (WAF) mappings \
					to use it on. <br/>\
					If no mapping name is specified, the HTTP header is used on all Airlock Gateway mappings.\
					<p><b>Note:</b> Headers must never be defined globally and on a specific mapping at the same time.</p>""",
			exampleElements = {"mapping1", "m1", "authappl"},
			optional = true)
	private List<String> mappingNames;

	@Override
	public List<HttpHeaderPropagation> getHeaders(Authentee authentee,
			List<KeyMultiValue> additionalInformationToPropagate,
			Map<String, Object> parameters) {
		// A one-element immutable list: callers cannot add to it, and a configured header always
		// produces exactly one entry, even when name or value were never set.
		return Collections.singletonList(new HttpHeaderPropagation(name, value, mappingNames));
	}

}
