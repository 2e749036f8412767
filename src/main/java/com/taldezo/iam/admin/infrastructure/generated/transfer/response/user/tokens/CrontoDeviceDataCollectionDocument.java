/*
 * Models a JSON:API style response whose primary data is a list of Cronto device resources, each
 * consisting of a fixed type, an id and CrontoDeviceData attributes. The document-level parts sit
 * alongside: included resources, the jsonapi object, links and meta. Each resource object has its
 * own meta, links and relationships. Everything is a plain public field, and the Swagger
 * annotations only shape the generated OpenAPI schema.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.CrontoDeviceData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs report for public fields that no code in this class reads.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class CrontoDeviceDataCollectionDocument {

    /**
     * Null until assigned, so device entries can only be added after a list is set.
     */
    public List<CrontoDeviceDataResourceObject> data;

    /**
     * The schema says the items are unique, yet the List does nothing to stop duplicates.
     */
    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"), uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** " +
            "allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    /**
     * Shares its name and fields with the nested class in CrontoDeviceDataResourceDocument but is
     * a different type.
     */
    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class CrontoDeviceDataResourceObject {

        /**
         * Preset to the enum's only constant, so each new device object is already typed
         * user.token.cronto.device.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public CrontoDeviceDataTypeEnum type = CrontoDeviceDataTypeEnum.TYPE;

        @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(description = "Attributes of this resource.")
        public CrontoDeviceData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

    }


}
