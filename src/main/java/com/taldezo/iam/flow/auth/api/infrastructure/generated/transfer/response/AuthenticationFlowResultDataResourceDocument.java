/*
 * Models a JSON:API top-level response document whose primary data is one authentication flow
 * result resource, alongside optional included resources, jsonapi, links and meta members. Every
 * field is public with no accessors, and the schema annotations describe the shape for OpenAPI,
 * mostly by referring to components in json-api.yaml.
 */
package com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.flow.auth.api.infrastructure.transfer.response.AuthenticationFlowResultData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * A top document containing the authentication data result and its included Relationships.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class AuthenticationFlowResultDataResourceDocument {

    /**
     * Created eagerly, so a new document already holds a resource object to fill in.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public AuthenticationFlowResultDataResourceObject data = new AuthenticationFlowResultDataResourceObject();

    /**
     * Null by default; elements are plain Objects, so uniqueItems and the ResourceObjectBase
     * reference give their shape only in the schema.
     */
    @ArraySchema(uniqueItems = true, arraySchema =
    @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\".")
            , schema =
    @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    /**
     * Uses DocumentMetadata, whereas the nested resource's meta uses Metadata.
     */
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    /**
     * An authentication_flow result object containing its attributes.
     */
    public static class AuthenticationFlowResultDataResourceObject {

        /**
         * Preset to the enum's TYPE constant, so the required type member needs nothing from the
         * caller.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = REQUIRED)
        public AuthenticationFlowResultDataTypeEnum type = AuthenticationFlowResultDataTypeEnum.TYPE;

        /**
         * Marked required but has no default, so the caller must set it.
         */
        @Schema(description = "Authentication session identifier", requiredMode = REQUIRED)
        public String id;

        @Schema(description = "Attributes of this resource.")
        public AuthenticationFlowResultData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
    }
}
