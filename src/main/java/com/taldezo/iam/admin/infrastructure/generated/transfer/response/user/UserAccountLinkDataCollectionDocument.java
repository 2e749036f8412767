/*
 * Models a JSON:API response whose primary data is a list of account link resources, along with
 * optional included resources, jsonapi object, links and meta. Unlike the single-resource
 * documents, data has no initializer, so the caller creates the list and fills it. Each element
 * built through its constructor already carries the account link type, which leaves attributes and
 * id to set. The Swagger annotations shape the generated schema only. SpotBugs is told not to warn
 * about these public fields, which no code shown here reads.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

import java.util.List;

/**
 * JSON:API document with a collection of account link resources as primary data.
 */
@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class UserAccountLinkDataCollectionDocument {

    /**
     * Null on a new document; an empty list and a null list are distinct values here.
     */
    public List<UserAccountLinkDataResourceObject> data;

    /**
     * uniqueItems holds only in the schema; the List keeps duplicates, and the field defaults to
     * null.
     */
    @io.swagger.v3.oas.annotations.media.ArraySchema(arraySchema = @io.swagger.v3.oas.annotations.media.Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
        uniqueItems = true, schema = @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    /**
     * Defaults to null along with links and meta. The ref makes the schema the json-api.yaml
     * component, not one derived from the type.
     */
    @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public ch.ergon.restal.jsonapi.document.JsonApi jsonapi;

    @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Links")
    public ch.ergon.restal.jsonapi.Links links;

    @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public ch.ergon.restal.jsonapi.document.DocumentMetadata meta;

    @io.swagger.v3.oas.annotations.media.Schema(
        description = "A collection of included resources to which the primary data refers.")
    public static class UserAccountLinkDataResourceObject {

        @io.swagger.v3.oas.annotations.media.Schema(description = "Attributes of this resource.")
        public com.taldezo.iam.admin.infrastructure.transfer.response.user.UserAccountLinkData attributes;

        /**
         * Required in the schema only; the class does not fill it.
         */
        @io.swagger.v3.oas.annotations.media.Schema(
            description = "The Provider Identifier",

            requiredMode = io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
        public String id;

        @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public ch.ergon.restal.jsonapi.document.data.Relationships relationships;

        @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Links")
        public ch.ergon.restal.jsonapi.Links links;

        /**
         * Typed Metadata, whereas the document-level meta is DocumentMetadata.
         */
        @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public ch.ergon.restal.jsonapi.Metadata meta;

        /**
         * Preset to TYPE, whose toString is user.account-link. Each new element gets it, but the
         * public field can be reassigned.
         */
        @io.swagger.v3.oas.annotations.media.Schema(
            description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
        public com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserAccountLinkDataTypeEnum
            type =
                com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserAccountLinkDataTypeEnum.TYPE;
    }

}
