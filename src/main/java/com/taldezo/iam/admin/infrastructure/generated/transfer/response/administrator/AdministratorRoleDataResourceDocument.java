/*
 * Describes the response body for a single administrator role in JSON:API form, annotated so
 * Swagger can describe it in the OpenAPI document. The top-level data holds one nested resource
 * object with the role name as id, AdministratorRoleData attributes and a fixed type. The links,
 * meta, jsonapi and included members sit beside it and stay null unless a caller sets them. There
 * are no methods; callers work on the public fields directly.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.administrator.AdministratorRoleData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * Fields are only assigned in Java and never read here, so the SpotBugs warning about unread
 * public fields is turned off.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class AdministratorRoleDataResourceDocument {
    /**
     * Created eagerly, so a caller can set data.id and data.attributes without a null check. The
     * attributes themselves stay null until assigned.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public AdministratorRoleDataResourceObject data = new AdministratorRoleDataResourceObject();

    /**
     * Typed as Object, so resources of any shape can be listed. uniqueItems only tells schema
     * readers that entries must not repeat; nothing here removes duplicates.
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

    public static class AdministratorRoleDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public AdministratorRoleData attributes;
        @Schema(requiredMode = REQUIRED, description = "The role name.")
        public String id;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        /**
         * Defaults to the single enum constant, so the type is the same for every role resource
         * created here.
         */
        @Schema(requiredMode = REQUIRED, description = "Identifies the type of this resource; type and id together " +
                "make a resource unique.")
        public AdministratorRoleDataTypeEnum type = AdministratorRoleDataTypeEnum.TYPE;
    }
}
