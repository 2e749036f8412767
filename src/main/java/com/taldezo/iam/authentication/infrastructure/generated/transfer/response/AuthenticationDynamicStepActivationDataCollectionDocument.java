/*
 * Models a JSON:API collection response document listing resource objects with
 * AuthenticationDynamicStepActivationData attributes, each identified by a target step ID. The
 * top-level fields, including data, start null. A caller builds the list of resource objects,
 * fills each one's id and attributes, and assigns the list to data. The nested resource objects
 * preset only their type.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationDynamicStepActivationData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the analyzer's report on public fields that are never read, which fields without
 * accessors like these raise.
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class AuthenticationDynamicStepActivationDataCollectionDocument {
    /**
     * Null until assigned, which is a different state from an empty list with no steps in it.
     */
    public List<AuthenticationDynamicStepActivationDataResourceObject> data;

    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"), uniqueItems = true,
            arraySchema =
                    @Schema(
                            description =
                                    "To reduce the number of HTTP requests, servers **MAY** allow responses that include " +
                                            "related resources along with the requested primary resources. Such responses " +
                                            "are called \"compound documents\"."))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;


    /**
     * The description sits on the class, so it applies wherever this resource object type appears
     * in the schema, here as the element type of data.
     */
    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class AuthenticationDynamicStepActivationDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public AuthenticationDynamicStepActivationData attributes;

        @Schema(
                description = "The target step ID.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Preset so that each new resource object already names its type; the enum's toString
         * gives the string value.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public AuthenticationDynamicStepActivationDataTypeEnum type =
                AuthenticationDynamicStepActivationDataTypeEnum.TYPE;
    }
}
