/*
 * Configures a transformer that replaces the incoming URI with a URI read from one of its query
 * parameters. The same settings serve both location interpretation and identity propagation.
 * According to the plugin description, a missing parameter or an invalid URI in it vetoes the
 * whole transformation instead of leaving the input unchanged. Lombok supplies the accessors, the
 * builder and the constructors.
 */
package com.taldezo.iam.login.application.configuration.location.transform;

import com.taldezo.iam.login.api.application.configuration.location.interpret.LocationInterpreterURITransformerConfig;
import com.taldezo.iam.login.api.application.configuration.location.propagate.IdentityPropagatorURITransformerConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Configuration of the Query Parameter URI Transformer.
 */
@Plugin(displayName = "Query Parameter URI Transformation",
        description = "Transforms an URI by replacing it with an URI from a query parameter. "
                + "Vetoes the entire transformation if " +
                "the query parameter with the given name doesn't exist, or if it doesn't contain a valid URI.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryParameterToURITransformerConfig implements LocationInterpreterURITransformerConfig,
		IdentityPropagatorURITransformerConfig {
	/**
	 * Required and without a default, this names the parameter to read. For example, "location"
	 * picks up the value of "?location=...".
	 */
	@StringProperty(optional = false,
			description = "The name of the query parameter that contains the URI to extract.",
			exampleValues = {"location"})
	private String parameterName;

	/**
	 * Being a primitive, this defaults to false, which matches the declared default. When false,
	 * the extracted URI goes on to the following transformers. When set, the chain ends here with
	 * that URI as its result.
	 */
	@BooleanProperty(optional = true,
			description = "If this flag is set, the transformation doesn't continue after this transformer, "
					+ "and the extracted URI is used as the overall result of the entire transformer chain.",
			defaultValue = "false")
	private boolean stopAfterSuccessfulTransformation;
}
