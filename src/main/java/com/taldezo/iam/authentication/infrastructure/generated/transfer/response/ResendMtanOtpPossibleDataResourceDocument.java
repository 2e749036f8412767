/*
 * Models a JSON:API response whose primary data is one resource reporting whether an MTAN OTP can
 * be resent. A new document already contains an empty nested resource object, and that object's
 * type is preset to the resend information constant. The caller then sets the attributes and id.
 * Included resources, jsonapi, links and meta sit beside the data, and their documented shapes
 * come from the shared json-api.yaml schemas that the annotations reference.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.ResendMtanOtpPossibleData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * An object containing information about whether resending the MTAN OTP is possible.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class ResendMtanOtpPossibleDataResourceDocument {
	/**
	 * Created eagerly, so data is non-null on a fresh document. Writing to data.attributes
	 * therefore needs no prior assignment.
	 */
	@Schema(
			description = "An included resource to which the primary data refers."
	)
	public ResendMtanOtpPossibleDataResourceObject data = new ResendMtanOtpPossibleDataResourceObject();
	/**
	 * Any object type may be added. The annotation only documents the items as base resource
	 * objects with unique entries.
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

	public static class ResendMtanOtpPossibleDataResourceObject {
		@Schema(
				description = "Attributes of this resource."
		)
		public ResendMtanOtpPossibleData attributes;
		/**
		 * Marked as required in the documented schema, but it starts null and nothing here checks
		 * that it is set.
		 */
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
		 * Preset so the resource identifies itself with the resend information type unless a
		 * caller reassigns it.
		 */
		@Schema(
				description = "Identifies the type of this resource; type and id together " +
						"make a resource unique.",
				requiredMode = Schema.RequiredMode.REQUIRED
		)
		public ResendMtanOtpPossibleDataTypeEnum type = ResendMtanOtpPossibleDataTypeEnum.TYPE;
	}
}
