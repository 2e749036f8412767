/*
 * Models a JSON:API single-resource response carrying an administrator's password data, with
 * optional included resources, jsonapi object, top-level links and meta. The annotations describe
 * the schema for OpenAPI and point shared JSON:API members to json-api.yaml components. The
 * constructor prepares the resource object with its type already set, so only id, attributes and
 * optional members remain to be filled.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.administrator.AdministratorPasswordData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs unread-public-field report; the fields are plain public slots that the
 * class itself never reads.
 */
@SuppressFBWarnings({"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
public class AdministratorPasswordDataResourceDocument {
    @Schema(description = "An included resource to which the primary data refers.")
    public AdministratorPasswordDataResourceObject data;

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

    // Guarantees a non-null primary resource on a new document; included, jsonapi, links and meta
    // remain null until assigned.
    public AdministratorPasswordDataResourceDocument() {
        this.data = new AdministratorPasswordDataResourceObject();
    }

    public static class AdministratorPasswordDataResourceObject {
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                description = "Identifies the type of this resource; type and id together make a resource unique.")
        public AdministratorPasswordDataTypeEnum type = AdministratorPasswordDataTypeEnum.TYPE;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = """
                Identifies the instance of this resource; type and id together make a resource unique.
                While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create
                a resource.""")
        public String id;

        @Schema(description = "Attributes of this resource.")
        public AdministratorPasswordData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        /**
         * Resource-level meta is a Metadata, separate from the document-level DocumentMetadata on
         * the outer class.
         */
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
    }
}
