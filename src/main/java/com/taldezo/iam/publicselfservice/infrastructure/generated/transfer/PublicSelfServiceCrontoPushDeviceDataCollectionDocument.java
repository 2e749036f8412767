/*
 * Models the JSON:API collection document that lists Cronto push devices, using public fields
 * annotated for the OpenAPI schema. The outer class holds the top-level members and a list of
 * nested resource objects, one per device. Each resource object carries the device attributes, an
 * id and a type that is already set. Unlike the single-resource documents, data starts out null,
 * so a caller must assign a list before adding entries.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceCrontoPushDeviceData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class PublicSelfServiceCrontoPushDeviceDataCollectionDocument {

    /**
     * Null until assigned; a null list and an empty list are different values to whatever code
     * renders this document.
     */
    public List<PublicSelfServiceCrontoPushDeviceDataCollectionDocument.PublicSelfServiceCrontoPushDeviceDataResourceObject> data;

    /**
     * Uniqueness is declared for the schema only; the List itself accepts duplicates and stays
     * null until a caller assigns one.
     */
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class PublicSelfServiceCrontoPushDeviceDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public PublicSelfServiceCrontoPushDeviceData attributes;

        @Schema(description = "The temporary id of this Cronto push device. To be used in the follow-up call to select a device.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Starts as the enum's only constant, so every entry in data carries the same push-device
         * type string unless it is reassigned.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public PublicSelfServiceCrontoPushDeviceDataTypeEnum type = PublicSelfServiceCrontoPushDeviceDataTypeEnum.TYPE;

    }
}
