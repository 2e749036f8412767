/*
 * Models the JSON:API collection document that lists goto-target attributes, using public fields
 * annotated for the OpenAPI schema. The outer class carries the top-level members and a list of
 * nested resource objects. Each resource object holds target attributes, an id, links, meta,
 * relationships and a type that is already set. Because data is not initialised, a caller has to
 * assign a list before adding entries to it.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceGotoTargetAttributesData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class PublicSelfServiceGotoTargetAttributesDataCollectionDocument {

    /**
     * Stays null until assigned; null and an empty list are different values to whatever code
     * renders the document.
     */
    public List<PublicSelfServiceGotoTargetAttributesDataCollectionDocument.PublicSelfServiceGotoTargetAttributesDataResourceObject> data;

    /**
     * Uniqueness is a schema declaration only; the List keeps duplicates and is null by default.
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
    public static class PublicSelfServiceGotoTargetAttributesDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public PublicSelfServiceGotoTargetAttributesData attributes;

        @Schema(description = "The step ID.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Starts as the enum's only constant, so each entry reports the same goto-target type
         * unless it is reassigned.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public PublicSelfServiceGotoTargetAttributesDataTypeEnum type = PublicSelfServiceGotoTargetAttributesDataTypeEnum.TYPE;

    }
}
