/*
 * Models a JSON:API response whose primary data is one resource object carrying
 * UserVascoTokenActivationLetterOrderStatusData attributes. The outer class exposes the top-level
 * members as public fields described by Swagger annotations, mostly by reference to json-api.yaml.
 * Its data object is created with the document, and its type field starts at the only constant of
 * UserVascoTokenActivationLetterOrderStatusDataTypeEnum. A caller therefore needs to fill in only
 * id, attributes and any optional links, meta or relationships.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserVascoTokenActivationLetterOrderStatusData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The public fields are not read inside this class, so the SpotBugs unread-field warning is
 * suppressed.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class UserVascoTokenActivationLetterOrderStatusDataResourceDocument {

    @Schema(
        description = "An included resource to which the primary data refers.")
    public UserVascoTokenActivationLetterOrderStatusDataResourceObject data = new UserVascoTokenActivationLetterOrderStatusDataResourceObject();

    /**
     * The List keeps insertion order and duplicates; uniqueItems is only stated in the schema.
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

    public static class UserVascoTokenActivationLetterOrderStatusDataResourceObject {

        @Schema(
            description = "Attributes of this resource.")
        public UserVascoTokenActivationLetterOrderStatusData attributes;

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
         * Defaulting the type ties every resource object to the one string
         * user.token.vasco.activation-letter.order without the caller setting it.
         */
        @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Identifies the type of this resource; type and id together make a resource unique.")
        public UserVascoTokenActivationLetterOrderStatusDataTypeEnum type = UserVascoTokenActivationLetterOrderStatusDataTypeEnum.TYPE;
    }

}
