/*
 * Models a JSON:API collection response that lists administrator resources as primary data,
 * together with optional included resources, jsonapi object, top-level links and meta. Unlike the
 * single-resource documents it has no constructor, so data starts as null and the caller must
 * supply the list. Each element is built separately and arrives with its type preset to the
 * administrator constant.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.administrator.AdministratorData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs warning about public fields with no reads here; the fields are set
 * directly and have no accessors.
 */
@SuppressFBWarnings({"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
public class AdministratorDataCollectionDocument {
    // Stays null until a list is assigned, so a response with no administrators needs an explicit
    // empty list to differ from a missing member.
    public List<AdministratorDataResourceObject> data;

    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description =
            "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources " +
                    "along with the requested primary resources. Such responses are called \"compound documents\"."),
            schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    // Every instance needs its own id and attributes; the type field already defaults, so a new
    // element needs only those two.
    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class AdministratorDataResourceObject {
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                description = "Identifies the type of this resource; type and id together make a resource unique.")
        public AdministratorDataTypeEnum type = AdministratorDataTypeEnum.TYPE;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = """
                Identifies the instance of this resource; type and id together make a resource unique.
                While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create
                a resource.""")
        public String id;

        @Schema(description = "Attributes of this resource.")
        public AdministratorData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
    }
}
