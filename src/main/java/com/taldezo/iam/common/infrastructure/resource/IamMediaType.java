/*
 * Media type strings shared by resources; the class only holds constants and cannot be
 * instantiated.
 */
package com.taldezo.iam.common.infrastructure.resource;

/**
 * Predefined media types for this IAM service.
 */
public final class IamMediaType {

	public static final String JSON_API = "application/vnd.api+json";
	/**
	 * The qs parameter ranks plain JSON below the JSON API type during content negotiation.
	 */
	public static final String JSON_LESS_PREFERRED = "application/json;qs=0.9";
	public static final String CSV = "application/csv;qs=0.8";
	public static final String IMAGE_PNG = "image/png";

	private IamMediaType() {
	}
}
