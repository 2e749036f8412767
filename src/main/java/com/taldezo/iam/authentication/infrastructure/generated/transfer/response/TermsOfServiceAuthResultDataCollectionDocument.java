/*
 * Models a JSON:API response whose primary data is a list of terms-of-service resources. Each
 * entry is the nested resource object, which holds the terms attributes and a tag id and has its
 * type preset to the terms-of-service constant. The entries sit beside the document's included
 * resources and its jsonapi, links and meta. These members are described through references to
 * shared json-api.yaml schemas. All fields are public, and callers populate them directly.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.TermsOfServiceAuthResultData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Terms of service information.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class TermsOfServiceAuthResultDataCollectionDocument {
	/**
	 * Starts as null, so callers must assign a list before they can add any entries.
	 */
	public List<TermsOfServiceAuthResultDataCollectionDocument.TermsOfServiceAuthResultDataResourceObject> data;
	/**
	 * Holds resources of any kind. The unique-items rule applies to the documented schema only,
	 * not to this list.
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
	@Schema(ref = "json-api.yaml#/components/schemas/Meta")
	public DocumentMetadata meta;

	@Schema(
			description = "A collection of included resources " +
					"to which the primary data refers."
	)
	public static class TermsOfServiceAuthResultDataResourceObject {
		@Schema(
				description = "Attributes of this resource."
		)
		public TermsOfServiceAuthResultData attributes;
		/**
		 * Documented as required, yet it starts null until a caller assigns the tag id.
		 */
		@Schema(
				description = "Tag ID that identifies this terms of service instance",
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
		 * Preset at construction to the terms-of-service type.
		 */
		@Schema(
				description = "Identifies the type of this resource; type and id together " +
						"make a resource unique.",
				requiredMode = Schema.RequiredMode.REQUIRED
		)
		public TermsOfServiceAuthResultDataTypeEnum type = TermsOfServiceAuthResultDataTypeEnum.TYPE;
	}
}
