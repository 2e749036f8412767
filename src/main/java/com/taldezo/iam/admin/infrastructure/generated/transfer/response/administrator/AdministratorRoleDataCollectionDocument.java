/*
 * Describes the response body for a list of administrator roles in JSON:API form, with Swagger
 * annotations so it can be rendered into the OpenAPI document. The top-level data holds nested
 * resource objects. Each one pairs a role name as id with AdministratorRoleData attributes and a
 * fixed type. The classes have no methods, so a caller assigns the public fields directly and the
 * object is serialized as it stands.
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
 * The fields are written but never read by Java code here, so the SpotBugs unread-field warning is
 * suppressed.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class AdministratorRoleDataCollectionDocument {

    /**
     * Starts null, unlike the single-resource document's data, so a caller must assign a list,
     * even an empty one, to send an empty collection.
     */
    public List<AdministratorRoleDataResourceObject> data;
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

    @Schema(description = "A collection of included resources to which the primary data refers.")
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
         * Set per instance to the only enum constant, so a new resource object already carries the
         * role type and callers fill in only id and attributes.
         */
        @Schema(requiredMode = REQUIRED, description = "Identifies the type of this resource; type and id together " +
                "make a resource unique.")
        public AdministratorRoleDataTypeEnum type = AdministratorRoleDataTypeEnum.TYPE;
    }
}
