/*
 * Models a JSON:API collection response whose primary data is a list of HOTP token resources. Each
 * element wraps UserHotpTokenData attributes with an id and a preset type tag. The caller
 * populates the public fields directly, and data, included, jsonapi, links and meta all start null
 * because none has an initializer. The annotations describe this structure to the OpenAPI
 * specification and reuse the shared json-api.yaml components for the common JSON:API members.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserHotpTokenData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Disables the static-analysis warning about public fields that no code here reads.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class UserHotpTokenDataCollectionDocument {
    /**
     * Null on construction, so a list must be assigned before token elements can be added.
     */
    public List<UserHotpTokenDataCollectionDocument.UserHotpTokenDataResourceObject> data;
    /**
     * Uniqueness of included items is declared only in the schema; a List still accepts
     * duplicates.
     */
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;
    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class UserHotpTokenDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public UserHotpTokenData attributes;
        @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        /**
         * Per-token metadata uses Metadata, in contrast to the document-level DocumentMetadata.
         */
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public UserHotpTokenDataTypeEnum type = UserHotpTokenDataTypeEnum.TYPE;
    }
}
