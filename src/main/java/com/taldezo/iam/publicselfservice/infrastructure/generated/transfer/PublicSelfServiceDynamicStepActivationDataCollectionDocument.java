/*
 * Models the JSON:API collection document that lists dynamic step activations, using public fields
 * annotated for the OpenAPI schema. The top level holds the data list plus included resources, the
 * jsonapi object, links and meta. Each nested resource object pairs activation attributes with an
 * id and a type that is already set. The data list is not created here, so a caller assigns it
 * before any resource objects can be added.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceDynamicStepActivationData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class PublicSelfServiceDynamicStepActivationDataCollectionDocument {

    /**
     * Left null until a caller assigns it; a null list and an empty list are distinct values to
     * whatever renders the document.
     */
    public List<PublicSelfServiceDynamicStepActivationDataCollectionDocument.PublicSelfServiceDynamicStepActivationDataResourceObject> data;

    /**
     * Declared unique in the schema only; the List accepts repeated entries and starts as null.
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
    public static class PublicSelfServiceDynamicStepActivationDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public PublicSelfServiceDynamicStepActivationData attributes;

        @Schema(description = "The target step ID.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Starts as the enum's only constant, so every step entry reports the same dynamic-step
         * type string unless it is reassigned.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public PublicSelfServiceDynamicStepActivationDataTypeEnum type = PublicSelfServiceDynamicStepActivationDataTypeEnum.TYPE;

    }
}
