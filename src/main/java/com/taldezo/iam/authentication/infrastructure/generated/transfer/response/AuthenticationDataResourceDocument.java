/*
 * Models a JSON:API single-resource response document whose primary data carries
 * AuthenticationData attributes, with the resource id holding the authentication session
 * identifier. The resource object is created together with the document and has its type preset,
 * so a caller only assigns id and attributes before returning it.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class AuthenticationDataResourceDocument {
    @Schema(description = "An included resource to which the primary data refers.")
    public AuthenticationDataResourceObject data = new AuthenticationDataResourceObject();

    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"),
            uniqueItems = true,
            arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow " +
                    "responses that include related resources along with the requested primary resources. Such " +
                    "responses are called \"compound documents\"."))
    public List<Object> included;

    /**
     * Schemas for this and the links and meta members are taken by reference from the shared
     * json-api.yaml file rather than derived from the Java types.
     */
    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    /**
     * Document-level meta uses DocumentMetadata, while the nested resource object uses Metadata
     * for its own meta member.
     */
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class AuthenticationDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public AuthenticationData attributes;

        @Schema(
                description = "Authentication session identifier",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Defaults to the one enum constant, so every resource object reports the same type unless
         * a caller overwrites it, including with null.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public AuthenticationDataTypeEnum type = AuthenticationDataTypeEnum.TYPE;
    }
}
