/*
 * Describes the response body for a tech client's lock state as a single JSON:API resource, with
 * Swagger annotations for the OpenAPI description. The top-level data holds one nested resource
 * object with an id, PlainTechClientLockData attributes and a type fixed to the lock type rather
 * than the plain tech client type. The included, links, meta and jsonapi members sit beside data
 * and remain null unless assigned. There is no logic; callers fill the public fields before
 * serialization.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.PlainTechClientLockData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * Fields are assigned but not read by Java code here, so the SpotBugs unread public field warning
 * is disabled.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class PlainTechClientLockDataResourceDocument {
    /**
     * Built eagerly, so callers can fill data.id and data.attributes without creating the nested
     * object first.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public PlainTechClientLockDataResourceObject data =
            new PlainTechClientLockDataResourceObject();

    /**
     * Entries are untyped Objects. uniqueItems only documents in the schema that entries should
     * not repeat; duplicates are not filtered.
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

    public static class PlainTechClientLockDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public PlainTechClientLockData attributes;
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
         * Defaults to the single lock enum constant, so this resource's type differs from the one
         * used by the plain tech client documents.
         */
        @Schema(requiredMode = REQUIRED, description = "Identifies the type of this resource; type and id together " +
                "make a resource unique.")
        public PlainTechClientLockDataTypeEnum type = PlainTechClientLockDataTypeEnum.TYPE;
    }
}
