/*
 * Models a JSON:API document whose primary data is a single resource reporting a completed cronto
 * device activation, using public fields described by Swagger annotations. The data field is
 * created with the document, so a caller fills data.attributes and data.id on a new instance
 * without allocating the resource object. The nested resource object carries a
 * MyCrontoDeviceActivationCompletedData as attributes, plus links, meta and relationships. Its
 * type starts as the only constant of MyCrontoDeviceActivationCompletedDataTypeEnum. The included,
 * jsonapi, links and meta fields of the document start null and reference shared JSON:API schema
 * components.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyCrontoDeviceActivationCompletedData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class MyCrontoDeviceActivationCompletedDataResourceDocument {

	@io.swagger.v3.oas.annotations.media.Schema(description = "An included resource to which the primary data refers.")
	public MyCrontoDeviceActivationCompletedDataResourceObject data = new MyCrontoDeviceActivationCompletedDataResourceObject();

	/**
	 * The list accepts any Object; uniqueItems and the ResourceObjectBase ref affect only the
	 * published schema, not what can be added.
	 */
	@ArraySchema(
				uniqueItems = true,
				arraySchema = @io.swagger.v3.oas.annotations.media.Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow "
							+ "responses that include related resources along with the requested primary "
							+ "resources. Such responses are called \"compound documents\"."),
				schema = @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))

	public List<Object> included;

	@io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
	public JsonApi jsonapi;

	@io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Links")
	public Links links;

	/**
	 * The document meta is a DocumentMetadata, a different type from the Metadata used for the
	 * resource object's meta.
	 */
	@io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Meta")
	public DocumentMetadata meta;


	public static class MyCrontoDeviceActivationCompletedDataResourceObject {

		@io.swagger.v3.oas.annotations.media.Schema(description = "Attributes of this resource.")
		public MyCrontoDeviceActivationCompletedData attributes;

		@io.swagger.v3.oas.annotations.media.Schema(
			description = "Identifies the instance of this resource; type and id together make a resource unique.\n"
						+ "While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\n"
						+ "a resource.",
					requiredMode = Schema.RequiredMode.REQUIRED)

		public String id;

		@io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Links")
		public Links links;

		@io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Meta")
		public Metadata meta;

		@io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Relationships")
		public Relationships relationships;

		@io.swagger.v3.oas.annotations.media.Schema(
			description = "Identifies the type of this resource; type and id together make a resource unique.",
					requiredMode = Schema.RequiredMode.REQUIRED)

		public MyCrontoDeviceActivationCompletedDataTypeEnum type = MyCrontoDeviceActivationCompletedDataTypeEnum.TYPE;

	}


}
