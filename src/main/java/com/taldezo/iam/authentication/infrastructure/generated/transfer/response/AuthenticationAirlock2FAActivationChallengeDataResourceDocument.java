/*
 * Models a JSON:API single-resource response document whose primary data is one resource object
 * carrying AuthenticationAirlock2FAActivationChallengeData as its attributes. The outer class
 * holds the top-level members and the nested class holds the resource object. Both expose plain
 * public fields and carry Swagger annotations so the OpenAPI schema matches them. A new document
 * already has a resource object in data with its type set, so a caller fills in id and attributes
 * and leaves the rest null unless needed.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationAirlock2FAActivationChallengeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Suppresses the static-analysis report on public fields that the analyzed code never reads; this
 * class exposes its state only through such fields, with no getters.
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class AuthenticationAirlock2FAActivationChallengeDataResourceDocument {
    /**
     * Created eagerly so that data is never null on a fresh document and callers can set data.id
     * and data.attributes at once.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public AuthenticationAirlock2FAActivationChallengeDataResourceObject data =
            new AuthenticationAirlock2FAActivationChallengeDataResourceObject();

    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"),
            uniqueItems = true,
            arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow " +
                    "responses that include related resources along with the requested primary resources. Such " +
                    "responses are called \"compound documents\"."))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class AuthenticationAirlock2FAActivationChallengeDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public AuthenticationAirlock2FAActivationChallengeData attributes;

        /**
         * Required only in the generated schema; Java does not enforce it, so the field stays null
         * until a caller sets it.
         */
        @Schema(
                description = "Identifies the instance of this resource; type and id together make a resource unique." +
                        "\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID " +
                        "in a request to create" +
                        "\na resource.",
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
        public AuthenticationAirlock2FAActivationChallengeDataTypeEnum type =
                AuthenticationAirlock2FAActivationChallengeDataTypeEnum.TYPE;
    }
}
