/*
 * Models a JSON:API response whose primary data is a list of selection options. Each option is the
 * nested resource object, which holds its attributes and identifier and a type preset to the
 * selection option constant. The document also has top-level included resources, jsonapi, links
 * and meta. Fields are public with no behaviour, so callers build the document by assigning values
 * and leave serialization to other code.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.SelectionOptionData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Contains an array of selection options.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class SelectionOptionDataCollectionDocument {
	/**
	 * Null on construction, so callers must create and assign the list themselves.
	 */
	public List<SelectionOptionDataCollectionDocument.SelectionOptionDataResourceObject> data;
	/**
	 * Accepts any object as an included resource. Uniqueness is stated in the annotation but is
	 * not enforced by the list.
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
	public static class SelectionOptionDataResourceObject {
		@Schema(
				description = "Attributes of this resource."
		)
		public SelectionOptionData attributes;
		@Schema(
				description = "The identifier of this option.",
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
		 * Filled in at construction, so a new entry only needs attributes and id.
		 */
		@Schema(
				description = "Identifies the type of this resource; type and id together " +
						"make a resource unique.",
				requiredMode = Schema.RequiredMode.REQUIRED
		)
		public SelectionOptionDataTypeEnum type = SelectionOptionDataTypeEnum.TYPE;
	}
}
