/*
 * Holds one rule mapping a regular expression on the request path to a configuration context name.
 * It is only a configuration value, created by the plugin framework or through the Lombok builder,
 * and read through its getters by an extractor that does the matching. It has no behavior of its
 * own.
 */
package com.taldezo.iam.core.misc.util.context;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(
		description = "A context extractor matching against the request path."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor	// required for @Builder
public class ContextPattern {

	/**
	 * The description promises a match of the whole path. That is why the examples wrap fragments
	 * in ".*", as in ".*blah.*", since a bare "blah" would only match a path that is exactly
	 * "blah".
	 */
	@RegexProperty(
			description = """
						Regular expression pattern matched against the request URI.<br/>
						\t\t  The matching is done against the part of the request URI after the protocol
						\t\t  or after the host (depending on the configuration of the context extractor).<br/>
						\t\t  <b>Example:</b> If the request URL is "https://host/blah/blue", the considered path is either
						"host/blah/blue" (if virtualhost is included) or "/blah/blue" otherwise.
						\t\t  <p>
						\t\t  The request path is then matched against the regular expression which must match the entire path, not just a substring.
						\t\t  </p>
						<p>
						<b>Important:</b> For SPA URLs under <code>/ui/app/*</code>, only top-level navigation (for example when
						navigating from an external site using a link or http redirect) can be used for context extraction.
						Most navigations/clicks <i>within</i> the SPA do not lead to an explicit request to the URL seen in the URL bar.
						</p>""",
			optional = false,
			exampleValues = {".*blah.*", "/external/.*", "www\\.domain\\.ch/path/.*"}
	)
	private Pattern pattern;

	/**
	 * Kept as plain text. "[DEFAULT]" is stored like any other name, and turning it into a context
	 * is left to whoever reads this getter.
	 */
	@StringProperty(
			description = """
					The resulting configuration context if the regular expression matches.<br>
					Use "[DEFAULT]" to explicitly return the default context.
					""",
			optional = false,
			exampleValues = {"CTX1", "EXT", "[DEFAULT]"}
	)
	private String configurationContext;
}
