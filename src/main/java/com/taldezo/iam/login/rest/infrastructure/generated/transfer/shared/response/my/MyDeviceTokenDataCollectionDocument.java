/*
 * Models a JSON:API document whose primary data is a list of device token resources, using public
 * fields that Swagger annotations describe. Each element wraps a MyDeviceTokenData in attributes
 * together with the token's id, links, meta and relationships. Each element's type starts as the
 * only MyDeviceTokenDataTypeEnum constant. The document-level fields have no defaults. A caller
 * therefore assigns the data list before adding elements, and the remaining fields reference
 * shared JSON:API schema components.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyDeviceTokenData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class MyDeviceTokenDataCollectionDocument {

	/**
	 * Starts null; nothing in this class allocates the list.
	 */
	public List<MyDeviceTokenDataResourceObject> data;

	/**
	 * Any Object can be added; uniqueItems and the ResourceObjectBase ref only describe the
	 * schema.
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
	 * DocumentMetadata here, while each element's meta is a Metadata.
	 */
	@io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Meta")
	public DocumentMetadata meta;


	@io.swagger.v3.oas.annotations.media.Schema(description = "A collection of included resources to which the primary data refers.")
	public static class MyDeviceTokenDataResourceObject {

		@io.swagger.v3.oas.annotations.media.Schema(description = "Attributes of this resource.")
		public MyDeviceTokenData attributes;

		@io.swagger.v3.oas.annotations.media.Schema(description = "ID of the device token.", requiredMode = Schema.RequiredMode.REQUIRED)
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

		public MyDeviceTokenDataTypeEnum type = MyDeviceTokenDataTypeEnum.TYPE;

	}


}
