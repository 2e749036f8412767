/*
 * Models a JSON:API response whose primary data is a list of migration selection options, using
 * public fields and OpenAPI schema annotations instead of accessors. Each list entry is the nested
 * resource object, which holds the option's attributes and id and starts with the migration option
 * type already set. The document also carries top-level included resources, jsonapi, links and
 * meta. Nothing here has logic, so callers assign the fields directly before the object is
 * serialized.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.MigrationSelectionOptionsData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Contains an array of selection options.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class MigrationSelectionOptionsDataCollectionDocument {
	/**
	 * Starts out null rather than empty, so a caller has to assign a list before any entry can be
	 * added.
	 */
	public List<MigrationSelectionOptionsDataCollectionDocument.MigrationSelectionOptionsDataResourceObject> data;
	/**
	 * Typed as a list of Object so resources of any kind fit here. The annotation documents the
	 * items against the shared base schema and marks them unique, but nothing in Java enforces
	 * that uniqueness.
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
	public static class MigrationSelectionOptionsDataResourceObject {
		@Schema(
				description = "Attributes of this resource."
		)
		public MigrationSelectionOptionsData attributes;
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
		 * Set when each entry is constructed, so callers only fill in attributes and id.
		 */
		@Schema(
				description = "Identifies the type of this resource; type and id together " +
						"make a resource unique.",
				requiredMode = Schema.RequiredMode.REQUIRED
		)
		public MigrationSelectionOptionsDataTypeEnum type = MigrationSelectionOptionsDataTypeEnum.TYPE;
	}
}
