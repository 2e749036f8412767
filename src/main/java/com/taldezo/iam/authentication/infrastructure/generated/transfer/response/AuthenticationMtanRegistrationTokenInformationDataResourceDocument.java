/*
 * Models a JSON:API single-resource response document whose primary data carries
 * AuthenticationMtanRegistrationTokenInformationData attributes. The outer class holds the
 * top-level document members and the nested class holds the resource object, both as public fields
 * annotated for the OpenAPI schema. Only data and its type get values at construction; included,
 * jsonapi, links and meta stay null until set.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationMtanRegistrationTokenInformationData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class AuthenticationMtanRegistrationTokenInformationDataResourceDocument {
    /**
     * Never null on a new document, so code filling the response can write straight into data.id
     * and data.attributes.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public AuthenticationMtanRegistrationTokenInformationDataResourceObject data =
            new AuthenticationMtanRegistrationTokenInformationDataResourceObject();

    /**
     * Null unless a caller adds related resources; the compound-document description and the
     * unique-items flag affect only the generated schema.
     */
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

    /**
     * Nested static class, so instances need no enclosing document and may be built alone and then
     * assigned to data.
     */
    public static class AuthenticationMtanRegistrationTokenInformationDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public AuthenticationMtanRegistrationTokenInformationData attributes;

        @Schema(
                description = "Identifies the instance of this resource; type and id together make a resource unique." +
                        "\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID " +
                        "in a request to create" +
                        "\na resource.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        /**
         * Resource-level links, separate from the document-level links field of the outer class.
         */
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Preset from the enum, whose toString value "authentication.mtan.token.information" is
         * the type string for this resource.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public AuthenticationMtanRegistrationTokenInformationDataTypeEnum type =
                AuthenticationMtanRegistrationTokenInformationDataTypeEnum.TYPE;
    }
}
