/*
 * Models the JSON:API single-resource document that carries Cronto challenge data, using public
 * fields annotated for the OpenAPI schema. The outer class holds the top-level members, which are
 * the primary data, included resources, jsonapi object, links and meta. The nested class holds the
 * one primary resource object. Creating the document also creates its data object with the type
 * already set, so a caller fills in attributes and id before handing the document on.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceCrontoChallengeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs warning about public fields that this code never reads; the fields are
 * only written here.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class PublicSelfServiceCrontoChallengeDataResourceDocument {

    /**
     * Created eagerly, so a new document never starts with null data; because the field is public,
     * a caller can still replace it or set it to null.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public PublicSelfServiceCrontoChallengeDataResourceDocument.PublicSelfServiceCrontoChallengeDataResourceObject data = new PublicSelfServiceCrontoChallengeDataResourceDocument.PublicSelfServiceCrontoChallengeDataResourceObject();

    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class PublicSelfServiceCrontoChallengeDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public PublicSelfServiceCrontoChallengeData attributes;

        /**
         * Required only in the schema text; nothing here assigns it, so it stays null until the
         * caller sets it.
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
         * Starts as the enum's only constant, so each resource object reports the Cronto challenge
         * type without any extra assignment.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public PublicSelfServiceCrontoChallengeDataTypeEnum type = PublicSelfServiceCrontoChallengeDataTypeEnum.TYPE;

    }
}
