/*
 * Models a JSON:API response carrying one subscription resource as primary data, with optional
 * included resources, jsonapi object, links and meta. Building a document also builds its resource
 * object, and that object's type starts as the subscription constant. Callers then set attributes
 * and id, plus whichever optional members they need, before serializing. The Swagger annotations
 * feed the generated API schema and check nothing at run time. SpotBugs is told not to warn about
 * these public fields, which no code shown here reads.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient;

import java.util.List;

/**
 * JSON:API document with a single subscription resource as primary data.
 */
@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class SubscriptionDataResourceDocument {

    /**
     * Initialized eagerly, so code can write doc.data.attributes directly; it becomes null only
     * through an explicit assignment.
     */
    @io.swagger.v3.oas.annotations.media.Schema(description = "An included resource to which the primary data refers.")
    public SubscriptionDataResourceObject data = new SubscriptionDataResourceObject();

    /**
     * Duplicates are not rejected by the List despite uniqueItems, which affects only the schema.
     * The field is null until set.
     */
    @io.swagger.v3.oas.annotations.media.ArraySchema(arraySchema = @io.swagger.v3.oas.annotations.media.Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
        uniqueItems = true, schema = @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    /**
     * Null by default, as are links and meta below. The ref makes the schema come from the shared
     * json-api.yaml component rather than from this Java type.
     */
    @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public ch.ergon.restal.jsonapi.document.JsonApi jsonapi;

    @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Links")
    public ch.ergon.restal.jsonapi.Links links;

    @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public ch.ergon.restal.jsonapi.document.DocumentMetadata meta;

    /**
     * Only type gets a default here, so attributes, id, relationships, links and meta all start
     * null.
     */
    public static class SubscriptionDataResourceObject {

        @io.swagger.v3.oas.annotations.media.Schema(description = "Attributes of this resource.")
        public com.taldezo.iam.admin.infrastructure.transfer.response.techclient.SubscriptionData attributes;

        /**
         * The REQUIRED mode marks the schema only; the value is null until a caller assigns one.
         */
        @io.swagger.v3.oas.annotations.media.Schema(
            description = "Identifies the instance of this resource; type and id together make a resource unique."
                + "\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create"
                + "\na resource.",

            requiredMode = io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
        public String id;

        @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public ch.ergon.restal.jsonapi.document.data.Relationships relationships;

        @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Links")
        public ch.ergon.restal.jsonapi.Links links;

        /**
         * Unlike the document-level meta, which is DocumentMetadata, this member is typed
         * Metadata.
         */
        @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public ch.ergon.restal.jsonapi.Metadata meta;

        /**
         * Defaults to TYPE, whose toString gives subscription. Because the field is public and
         * non-final, a caller can replace or null it.
         */
        @io.swagger.v3.oas.annotations.media.Schema(
            description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
        public com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient.SubscriptionDataTypeEnum
            type =
                com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient.SubscriptionDataTypeEnum.TYPE;
    }

}
