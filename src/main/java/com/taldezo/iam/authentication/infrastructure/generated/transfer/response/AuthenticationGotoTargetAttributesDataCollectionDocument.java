/*
 * Models a JSON:API collection response document whose primary data lists resource objects with
 * AuthenticationGotoTargetAttributesData attributes, each keyed by a step ID. It has the same
 * shape as the other collection documents in this package. Top-level members start null, and each
 * resource object starts with only its type set, so its id and attributes must be filled before it
 * is added to data.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationGotoTargetAttributesData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class AuthenticationGotoTargetAttributesDataCollectionDocument {
    /**
     * Element order is kept as assigned; the class adds no sorting or filtering.
     */
    public List<AuthenticationGotoTargetAttributesDataResourceObject> data;

    /**
     * Holds related resources as untyped objects; the schema describes each by the referenced
     * ResourceObjectBase and marks the array unique, which the List itself does not check.
     */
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

    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class AuthenticationGotoTargetAttributesDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public AuthenticationGotoTargetAttributesData attributes;

        /**
         * Required per the schema but unchecked in Java; since the type is fixed, the step ID is
         * what tells resources in data apart.
         */
        @Schema(
                description = "The step ID.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public AuthenticationGotoTargetAttributesDataTypeEnum type =
                AuthenticationGotoTargetAttributesDataTypeEnum.TYPE;
    }
}
