/*
 * Models a JSON:API response listing secret questions together with their provisioning status.
 * Each entry in the data list is the nested resource object, which combines status attributes, an
 * id and a type preset to the secret-question status constant. The document also exposes included
 * resources, jsonapi, links and meta. These are public fields that callers set directly, and the
 * annotations shape the published OpenAPI description.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.SecretQuestionStatusData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * A list of secret questions and their provisioning status.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class SecretQuestionStatusDataCollectionDocument {
	/**
	 * Stays null until a caller assigns a list, so a document built without doing so has no data
	 * list at all.
	 */
	public List<SecretQuestionStatusDataCollectionDocument.SecretQuestionStatusDataResourceObject> data;
	/**
	 * Declared as a list of Object so that any resource may be included. The uniqueItems setting
	 * only affects the documentation.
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
	public static class SecretQuestionStatusDataResourceObject {
		@Schema(
				description = "Attributes of this resource."
		)
		public SecretQuestionStatusData attributes;
		/**
		 * Required in the documented schema, but it defaults to null.
		 */
		@Schema(
				description = "Secret question id and provisioning status",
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
		 * Uses the singular status type string, which differs from the plural one defined by the
		 * list-level enum.
		 */
		@Schema(
				description = "Identifies the type of this resource; type and id together " +
						"make a resource unique.",
				requiredMode = Schema.RequiredMode.REQUIRED
		)
		public SecretQuestionStatusDataTypeEnum type = SecretQuestionStatusDataTypeEnum.TYPE;
	}
}
