/*
 * Describes the response body for a single API key in JSON:API form, with Swagger annotations
 * feeding the OpenAPI description. The top-level data is one nested resource object holding an id,
 * ApiKeyData attributes and a type fixed to the API key type. The included, links, meta and
 * jsonapi members are siblings of data and default to null. The classes carry no logic, so callers
 * fill the public fields before serialization.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.ApiKeyData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * Public fields are assigned but not read in Java code here, so the SpotBugs unread-field warning
 * is suppressed.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class ApiKeyDataResourceDocument {
    /**
     * Created eagerly, so code building a response can assign data.id and data.attributes at once
     * without creating the object first.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public ApiKeyDataResourceObject data = new ApiKeyDataResourceObject();

    /**
     * Holds arbitrary Object entries. The uniqueItems flag is schema documentation only and does
     * not stop duplicates from being added.
     */
    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"),
            arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow " +
                    "responses that include related resources along with the requested primary resources. Such " +
                    "responses are called \"compound documents\"."),
            uniqueItems = true)
    public List<Object> included;
    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class ApiKeyDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public ApiKeyData attributes;
        @Schema(requiredMode = REQUIRED, description = "Identifies the instance of this resource; type and id " +
                "together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a " +
                "client-generated ID in a request to create\na resource.")
        public String id;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        /**
         * Defaults to the sole enum constant, so the type never needs to be set by callers.
         */
        @Schema(requiredMode = REQUIRED, description = "Identifies the type of this resource; type and id together " +
                "make a resource unique.")
        public ApiKeyDataTypeEnum type = ApiKeyDataTypeEnum.TYPE;
    }
}
