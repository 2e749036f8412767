/*
 * Models a JSON:API single-resource response for system data, holding the primary resource plus
 * optional included resources, jsonapi object, top-level links and meta. The annotations feed the
 * OpenAPI schema and delegate the common JSON:API parts to json-api.yaml references. The
 * constructor builds the nested resource object, whose type is preset to the single "system"
 * constant, leaving id and attributes for the caller.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.SystemData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Turns off the SpotBugs check on unread public fields; this class exposes its state only through
 * public fields.
 */
@SuppressFBWarnings({"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
public class SystemDataResourceDocument {
    @Schema(description = "An included resource to which the primary data refers.")
    public SystemDataResourceObject data;

    // The list starts as null and is declared as Object items; the schema asks for unique entries
    // that match the shared ResourceObjectBase shape.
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

    // Prevents a null primary resource on new documents, so callers can fill data.id and
    // data.attributes at once.
    public SystemDataResourceDocument() {
        this.data = new SystemDataResourceObject();
    }

    public static class SystemDataResourceObject {
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                description = "Identifies the type of this resource; type and id together make a resource unique.")
        public SystemDataTypeEnum type = SystemDataTypeEnum.TYPE;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = """
                Identifies the instance of this resource; type and id together make a resource unique.
                While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create
                a resource.""")
        public String id;

        @Schema(description = "Attributes of this resource.")
        public SystemData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
    }
}
