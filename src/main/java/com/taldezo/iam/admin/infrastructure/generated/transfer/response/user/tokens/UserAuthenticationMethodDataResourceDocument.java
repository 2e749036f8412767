/*
 * Models a JSON:API response whose primary data is exactly one authentication-method resource,
 * wrapping UserAuthenticationMethodData attributes with an id and a type tag. Because data is
 * instantiated with the document and its type is preset, a caller only needs to fill attributes
 * and id. included, jsonapi, links and meta remain null unless they are assigned. The annotations
 * describe this layout for the OpenAPI specification and point the shared JSON:API members at
 * json-api.yaml.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserAuthenticationMethodData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Suppresses the static-analysis warning for public fields that go unread inside this class.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class UserAuthenticationMethodDataResourceDocument {
    /**
     * Pre-created so data is non-null on every new document, while the nested attributes and id
     * still start null.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public UserAuthenticationMethodDataResourceDocument.UserAuthenticationMethodDataResourceObject data = new UserAuthenticationMethodDataResourceDocument.UserAuthenticationMethodDataResourceObject();
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;
    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class UserAuthenticationMethodDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public UserAuthenticationMethodData attributes;
        /**
         * No default value, so it is null until set, despite the required marking in the schema.
         */
        @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        /**
         * Resource-level meta is typed as Metadata, whereas the document-level meta above is
         * DocumentMetadata.
         */
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public UserAuthenticationMethodDataTypeEnum type = UserAuthenticationMethodDataTypeEnum.TYPE;
    }
}
