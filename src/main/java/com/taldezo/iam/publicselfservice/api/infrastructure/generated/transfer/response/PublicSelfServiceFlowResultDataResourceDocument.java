/*
 * Models the JSON:API response document that carries one public self-service flow result as its
 * primary data. Callers set the public fields directly, and the OpenAPI annotations describe the
 * published schema, partly by referring to components in json-api.yaml. The nested resource object
 * holds the session id, the result attributes and optional links, meta and relationships.
 */
package com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.publicselfservice.api.infrastructure.transfer.response.PublicSelfServiceFlowResultData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * No code in this class reads these public fields, so the suppression keeps static analysis from
 * flagging each of them.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class PublicSelfServiceFlowResultDataResourceDocument {

	@Schema(description = "An included resource to which the primary data refers.")
	public PublicSelfServiceFlowResultDataResourceObject data = new PublicSelfServiceFlowResultDataResourceObject();


	/**
	 * uniqueItems only affects the published schema, because a Java List accepts duplicate
	 * entries.
	 */
	@ArraySchema(
			uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. "
					+ "Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
	public List<Object> included;

	@Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
	public JsonApi jsonapi;

	@Schema(ref = "json-api.yaml#/components/schemas/Links")
	public Links links;

	@Schema(ref = "json-api.yaml#/components/schemas/Meta")
	public DocumentMetadata meta;

	public static class PublicSelfServiceFlowResultDataResourceObject {

		@Schema(description = "Attributes of this resource.")
		public PublicSelfServiceFlowResultData attributes;

		@Schema(description = "Public self-service session identifier", requiredMode = Schema.RequiredMode.REQUIRED)
		public String id;

		@Schema(ref = "json-api.yaml#/components/schemas/Links")
		public Links links;

		@Schema(ref = "json-api.yaml#/components/schemas/Meta")
		public Metadata meta;

		@Schema(ref = "json-api.yaml#/components/schemas/Relationships")
		public Relationships relationships;

		/**
		 * Every new resource object starts with the TYPE constant, so callers need not set the
		 * type unless they replace it.
		 */
		@Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
		public PublicSelfServiceFlowResultDataTypeEnum type = PublicSelfServiceFlowResultDataTypeEnum.TYPE;
	}
}
