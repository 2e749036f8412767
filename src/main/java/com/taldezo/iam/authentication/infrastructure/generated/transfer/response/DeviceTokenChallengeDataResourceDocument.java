/*
 * Describes the JSON:API response document whose primary data is a single device token challenge
 * resource, with schema annotations from which OpenAPI documentation can be read. Top-level
 * members are data, included, jsonapi, links and meta. The nested resource object carries
 * attributes, id, links, meta, relationships and a fixed type. A caller fills in the pre-built
 * data object and sets any other members it needs; the rest remain null.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.DeviceTokenChallengeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class DeviceTokenChallengeDataResourceDocument {

	/**
	 * Created with the document, so a new instance already has a resource object waiting for its
	 * attributes and id.
	 */
	@Schema(description = "An included resource to which the primary data refers.")
	public DeviceTokenChallengeDataResourceObject data = new DeviceTokenChallengeDataResourceObject();
	/**
	 * Null until assigned; uniqueItems appears only in the schema, and nothing here checks for
	 * duplicates.
	 */
	@ArraySchema(
		uniqueItems = true,
		arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
		schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase")
	)
	public List<Object> included;
	@Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
	public JsonApi jsonapi;
	@Schema(ref = "json-api.yaml#/components/schemas/Links")
	public Links links;
	@Schema(ref = "json-api.yaml#/components/schemas/Meta")
	public DocumentMetadata meta;

	@SuppressWarnings("java:S1700")
	public static class DeviceTokenChallengeDataResourceObject {
		@Schema(description = "Attributes of this resource.")
		public DeviceTokenChallengeData attributes;
		/**
		 * Required by the schema but null by default; the caller must assign it.
		 */
		@Schema(
			description = """
				Identifies the instance of this resource; type and id together make a resource unique.
				While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create
				a resource.""",
			requiredMode = Schema.RequiredMode.REQUIRED
		)
		public String id;
		@Schema(ref = "json-api.yaml#/components/schemas/Links")
		public Links links;
		@Schema(ref = "json-api.yaml#/components/schemas/Meta")
		public Metadata meta;
		@Schema(ref = "json-api.yaml#/components/schemas/Relationships")
		public Relationships relationships;
		/**
		 * Starts as the enum's only constant, whose toString gives the type name.
		 */
		@Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
		public DeviceTokenChallengeDataTypeEnum type = DeviceTokenChallengeDataTypeEnum.TYPE;
	}
}
