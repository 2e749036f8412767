/*
 * Models a JSON:API response whose primary data is a list of resource objects with VascoDeviceData
 * attributes. The top-level members are public fields, described by Swagger annotations that refer
 * to json-api.yaml schemas. Each element's type defaults to the one VascoDeviceDataTypeEnum
 * constant. data, included and the other top-level members start null and are set by the caller.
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

/**
 * The SpotBugs suppression covers the public fields that this class never reads.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class VascoDeviceDataCollectionDocument {

    /**
     * Starts null; a caller must assign a list, empty or not, for data to hold a value.
     */
    public List<VascoDeviceDataResourceObject> data;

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

    /**
     * Separate from VascoDeviceDataResourceDocument.VascoDeviceDataResourceObject despite the same
     * simple name, so the two cannot be assigned to each other.
     */
    @Schema(
        description = "A collection of included resources to which the primary data refers.")
    public static class VascoDeviceDataResourceObject {

        @Schema(
            description = "Attributes of this resource.")
        public VascoDeviceData attributes;

        @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Identifies the instance of this resource; type and id together make a resource unique.\n"
                + "While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\n"
                + "a resource.")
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

        /**
         * The default type gives token.vasco.device from toString, so a new element already states
         * its resource type.
         */
        @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Identifies the type of this resource; type and id together make a resource unique.")
        public VascoDeviceDataTypeEnum type = VascoDeviceDataTypeEnum.TYPE;

    }

}
