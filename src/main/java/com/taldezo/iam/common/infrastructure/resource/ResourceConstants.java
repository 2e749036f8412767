/*
 * Holds an HTML description text for a query parameter that links to a polling endpoints section.
 */
package com.taldezo.iam.common.infrastructure.resource;

public final class ResourceConstants {

	public static final String QUERY_PARAM_DESC = "Whether the final result should be returned (optional, default <tt>false</tt>). See <a href=\"#pollingEndpoints\">polling endpoints</a> for details.";

	private ResourceConstants() {
	}
}
