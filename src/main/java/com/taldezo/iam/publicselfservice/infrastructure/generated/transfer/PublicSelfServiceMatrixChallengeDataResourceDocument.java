/*
 * Models the JSON:API single-resource document for a matrix challenge, using public fields
 * annotated for the OpenAPI schema. The top-level members are the primary data, included
 * resources, jsonapi object, links and meta. The nested class is the one resource object that data
 * points to. Creating the document also creates its data object with the type preset, so a caller
 * fills in attributes and id before passing the document on.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceMatrixChallengeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs warning about public fields that this class writes but never reads.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class PublicSelfServiceMatrixChallengeDataResourceDocument {

    /**
     * Created eagerly, so a new document never has null data; the public field can still be
     * replaced or nulled.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public PublicSelfServiceMatrixChallengeDataResourceDocument.PublicSelfServiceMatrixChallengeDataResourceObject data = new PublicSelfServiceMatrixChallengeDataResourceDocument.PublicSelfServiceMatrixChallengeDataResourceObject();

    /**
     * The uniqueness flag lives in the schema only; the List accepts duplicates and starts as
     * null.
     */
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class PublicSelfServiceMatrixChallengeDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public PublicSelfServiceMatrixChallengeData attributes;

        /**
         * Required only in the schema text; nothing here assigns it, so it is null until set.
         */
        @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Starts as the enum's only constant, so each resource object carries the matrix challenge
         * type automatically.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public PublicSelfServiceMatrixChallengeDataTypeEnum type = PublicSelfServiceMatrixChallengeDataTypeEnum.TYPE;

    }
}
