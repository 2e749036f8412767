/*
 * Models a JSON:API response document whose primary data is a list of authorization server
 * resources. It also has the top-level jsonapi, links, meta and optional included members, all
 * public fields carrying OpenAPI schema annotations. Each nested resource object presets its type
 * in its constructor, so callers set only id, attributes and any relationships, links or meta.
 * Unlike a single-resource document, nothing here creates the data list, so it stays null until a
 * caller assigns one.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.oauth2.consent;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.oauth2.consent.AuthorizationServerData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the static-analysis warning for these public fields, since no code in this file reads
 * them.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class AuthorizationServerDataCollectionDocument {
    /**
     * Null after construction; callers assign the list and add one resource object per
     * authorization server.
     */
    public List<AuthorizationServerDataResourceObject> data;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(description = """
        A collection of included resources to which the primary data refers.""")
    public static class AuthorizationServerDataResourceObject {
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED)
        public AuthorizationServerDataTypeEnum type;

        @Schema(
            description = "Identifier of the authorization server.",
            requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(description = "Attributes of this resource.")
        public AuthorizationServerData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        /**
         * Sets the only constant, so every new element carries the authorization server type
         * string.
         */
        public AuthorizationServerDataResourceObject() {
            this.type = AuthorizationServerDataTypeEnum.TYPE;
        }
    }

    /**
     * Also null by default; uniqueItems is declared only in the schema, and the Object-typed list
     * does not check it.
     */
    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"),
        arraySchema = @Schema(description = """
            To reduce the number of HTTP requests, servers **MAY** allow responses that include \
            related resources along with the requested primary resources. Such responses are called \
            "compound documents\"."""), uniqueItems = true)
    public List<Object> included;
}
