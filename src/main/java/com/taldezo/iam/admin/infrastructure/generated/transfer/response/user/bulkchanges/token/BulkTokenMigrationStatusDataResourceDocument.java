/*
 * Models a JSON:API response document whose primary data is a single bulk token migration status
 * resource, using public fields with OpenAPI schema annotations. The outer document holds the
 * resource object, the top-level jsonapi, links and meta members, and an optional included list.
 * The nested resource object holds type, id, attributes, relationships, links and meta.
 * Constructing the document creates the resource object, and constructing the resource object
 * presets its type, so a new document already carries the type string and a caller fills in only
 * id and attributes.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.bulkchanges.token;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.bulkchanges.token.BulkTokenMigrationStatusData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the static-analysis warning for public fields, because no code in this file reads them.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class BulkTokenMigrationStatusDataResourceDocument {
    @Schema(description = "An included resource to which the primary data refers.")
    public BulkTokenMigrationStatusDataResourceObject data;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    /**
     * Because data is created here, callers can assign data.id and data.attributes without a null
     * check. The jsonapi, links, meta and included fields stay null until set.
     */
    public BulkTokenMigrationStatusDataResourceDocument() {
        this.data = new BulkTokenMigrationStatusDataResourceObject();
    }

    public static class BulkTokenMigrationStatusDataResourceObject {
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED)
        public BulkTokenMigrationStatusDataTypeEnum type;

        @Schema(
            description = """
                Identifies the instance of this resource; type and id together make a resource unique.
                While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create
                a resource.""",
            requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(description = "Attributes of this resource.")
        public BulkTokenMigrationStatusData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        /**
         * Presets the only enum constant, so type is non-null on every new instance unless a
         * caller overwrites it.
         */
        public BulkTokenMigrationStatusDataResourceObject() {
            this.type = BulkTokenMigrationStatusDataTypeEnum.TYPE;
        }
    }

    /**
     * Null by default. Elements are typed Object, so any resource shape can be added, and the
     * uniqueItems rule is stated only in the schema; the List itself accepts duplicates.
     */
    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"),
        arraySchema = @Schema(description = """
            To reduce the number of HTTP requests, servers **MAY** allow responses that include \
            related resources along with the requested primary resources. Such responses are called \
            "compound documents\"."""), uniqueItems = true)
    public List<Object> included;
}
