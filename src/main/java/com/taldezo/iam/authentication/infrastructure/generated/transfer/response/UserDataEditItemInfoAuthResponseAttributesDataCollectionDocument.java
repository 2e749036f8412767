/*
 * Models a JSON:API response listing user-data edit item infos. Each entry in data is the nested
 * resource object, whose id is the configured context-data name and whose attributes describe that
 * item. Each entry's type is preset to the data edit item info constant. The document adds
 * included resources, jsonapi, links and meta, whose documented shapes come from shared schemas.
 * As plain public fields with no logic, they are filled in by callers before serialization.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.UserDataEditItemInfoAuthResponseAttributesData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Wrapper class for a list of user-data edit item infos.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class UserDataEditItemInfoAuthResponseAttributesDataCollectionDocument {
	/**
	 * Null until assigned, so a freshly created document holds no list to add entries to.
	 */
	public List<UserDataEditItemInfoAuthResponseAttributesDataCollectionDocument.UserDataEditItemInfoAuthResponseAttributesDataResourceObject> data;
	/**
	 * Typed as Object to accept any resource. The uniqueness constraint exists only in the
	 * generated documentation.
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
	public static class UserDataEditItemInfoAuthResponseAttributesDataResourceObject {
		@Schema(
				description = "Attributes of this resource."
		)
		public UserDataEditItemInfoAuthResponseAttributesData attributes;
		/**
		 * The id is documented as the context-data name rather than a generated identifier. It is
		 * required in the schema but starts null.
		 */
		@Schema(
				description = "The configured context-data name",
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
		 * Preset at construction, so each new entry carries the data edit item info type.
		 */
		@Schema(
				description = "Identifies the type of this resource; type and id together " +
						"make a resource unique.",
				requiredMode = Schema.RequiredMode.REQUIRED
		)
		public UserDataEditItemInfoAuthResponseAttributesDataTypeEnum type = UserDataEditItemInfoAuthResponseAttributesDataTypeEnum.TYPE;
	}
}
