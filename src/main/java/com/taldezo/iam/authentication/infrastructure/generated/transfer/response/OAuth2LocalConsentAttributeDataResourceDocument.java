/*
 * Models a JSON:API response whose primary data is a single resource holding local OAuth 2 consent
 * attributes. The nested resource object carries the attributes, an id, optional links, meta and
 * relationships, and a type fixed to the local consent enum constant. Around it, the document
 * holds included resources and the jsonapi, links and meta members, which are described by
 * reference to shared schemas in json-api.yaml. The fields are public and have no accessors, so
 * callers fill them in directly and a serializer reads them.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.OAuth2LocalConsentAttributeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * An object containing the local OAuth 2 consent attributes.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class OAuth2LocalConsentAttributeDataResourceDocument {
	/**
	 * Unlike the collection documents, this starts as an empty resource object rather than null,
	 * so a caller can set attributes and id on it straight away. Because the field is public, it
	 * can still be replaced or set to null.
	 */
	@Schema(
			description = "An included resource to which the primary data refers."
	)
	public OAuth2LocalConsentAttributeDataResourceDocument.OAuth2LocalConsentAttributeDataResourceObject data = new OAuth2LocalConsentAttributeDataResourceDocument.OAuth2LocalConsentAttributeDataResourceObject();
	/**
	 * Holds resources of any kind as Object. The uniqueness stated in the annotation exists only
	 * in the documentation, because the list itself accepts duplicates.
	 */
	@ArraySchema(
			arraySchema = @Schema(
					description = "To reduce the number of HTTP requests, servers **MAY** allow " +
							"responses that include related resources along with the requested primary " +
							"resources. Such responses are called \"compound documents\"."
			),
			schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"),
			uniqueItems = true
	)
	public List<Object> included;
	@Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
	public JsonApi jsonapi;
	@Schema(ref = "json-api.yaml#/components/schemas/Links")
	public Links links;
	/**
	 * This top-level meta uses DocumentMetadata, while the nested resource's meta uses Metadata,
	 * so the two are not interchangeable.
	 */
	@Schema(ref = "json-api.yaml#/components/schemas/Meta")
	public DocumentMetadata meta;

	public static class OAuth2LocalConsentAttributeDataResourceObject {
		@Schema(
				description = "Attributes of this resource."
		)
		public OAuth2LocalConsentAttributeData attributes;
		@Schema(
				description = "Identifies the instance of this resource; type and id together " +
						"make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.",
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
		 * Preset at construction, so the only type this resource object carries by default is the
		 * local consent type.
		 */
		@Schema(
				description = "Identifies the type of this resource; type and id together " +
						"make a resource unique.",
				requiredMode = Schema.RequiredMode.REQUIRED
		)
		public OAuth2LocalConsentAttributeDataTypeEnum type = OAuth2LocalConsentAttributeDataTypeEnum.TYPE;
	}
}
