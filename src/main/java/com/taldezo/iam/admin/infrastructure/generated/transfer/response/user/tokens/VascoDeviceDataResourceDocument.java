/*
 * Models a JSON:API response whose primary data is a single resource object with VascoDeviceData
 * attributes and an id described as the device ID. The top-level members are public fields
 * documented by Swagger annotations, most by reference to json-api.yaml. The data object is built
 * with the document, and its type already holds the only VascoDeviceDataTypeEnum constant, so a
 * caller fills in id and attributes.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.VascoDeviceData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class VascoDeviceDataResourceDocument {

    @Schema(
        description = "An included resource to which the primary data refers.")
    public VascoDeviceDataResourceObject data = new VascoDeviceDataResourceObject();

    /**
     * The List does not remove duplicates; uniqueItems is only documentation.
     */
    @ArraySchema(
        uniqueItems = true,
        arraySchema = @Schema(
            description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
        schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(
        ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(
        ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(
        ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class VascoDeviceDataResourceObject {

        @Schema(
            description = "Attributes of this resource.")
        public VascoDeviceData attributes;

        /**
         * Required by the schema but null by default; nothing here checks that it is set.
         */
        @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The ID of the device")
        public String id;

        @Schema(
            ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(
            ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(
            ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Identifies the type of this resource; type and id together make a resource unique.")
        public VascoDeviceDataTypeEnum type = VascoDeviceDataTypeEnum.TYPE;
    }

}
