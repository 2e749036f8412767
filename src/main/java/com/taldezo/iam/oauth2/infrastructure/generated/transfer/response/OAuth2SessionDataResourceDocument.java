/*
 * JSON:API single-resource response document for one OAuth2 session, with OAuth2SessionData as its
 * attributes. Its nested resource object is a separate class from the collection document's
 * element type even though the fields are the same, so instances of the two cannot be used in
 * place of each other. The data member is created with the document and its type set to TYPE.
 * Callers fill id and attributes, and the other top-level members stay null until set.
 */
package com.taldezo.iam.oauth2.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.oauth2.infrastructure.transfer.response.OAuth2SessionData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * A document with a single primary resource. This is generated based on json-api.yaml#/components/schemas/SingleResourceDocument
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class OAuth2SessionDataResourceDocument {

	@ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
	public List<Object> included;

	@Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
	public JsonApi jsonapi;

	@Schema(ref = "json-api.yaml#/components/schemas/Links")
	public Links links;

	@Schema(ref = "json-api.yaml#/components/schemas/Meta")
	public DocumentMetadata meta;

	/**
	 * Non-null on every new document. Replacing it with a new OAuth2SessionDataResourceObject
	 * keeps the type default, but assigning null loses that type as well.
	 */
	@Schema(description = "An included resource to which the primary data refers.")
	public OAuth2SessionDataResourceObject data = new OAuth2SessionDataResourceObject();

	public static class OAuth2SessionDataResourceObject {


		@Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.", requiredMode = Schema.RequiredMode.REQUIRED)
		public String id;

		@Schema(ref = "json-api.yaml#/components/schemas/Links")
		public Links links;

		@Schema(description = "Attributes of this resource.")
		public OAuth2SessionData attributes;

		@Schema(ref = "json-api.yaml#/components/schemas/Meta")
		public Metadata meta;

		@Schema(ref = "json-api.yaml#/components/schemas/Relationships")
		public Relationships relationships;

		/**
		 * Uses the same OAuth2SessionDataTypeEnum as the collection document, so single and listed
		 * sessions carry the same type value.
		 */
		@Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
		public OAuth2SessionDataTypeEnum type = OAuth2SessionDataTypeEnum.TYPE;
	}
}
