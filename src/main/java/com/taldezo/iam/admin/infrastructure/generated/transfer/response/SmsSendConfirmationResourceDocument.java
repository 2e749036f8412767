/*
 * Models a JSON:API single-resource response carrying one SMS send confirmation, with optional
 * included resources, jsonapi object, top-level links and meta. The OpenAPI annotations document
 * the shape and reference shared json-api.yaml components for links, meta, relationships and
 * included items. The constructor supplies the resource object with its type already set, so
 * callers complete the response by assigning id, attributes and any optional members.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.SmsSendConfirmation;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Suppresses the SpotBugs warning for public fields with no reads in this code, because the fields
 * are plain assignment targets without getters.
 */
@SuppressFBWarnings({"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
public class SmsSendConfirmationResourceDocument {
    @Schema(description = "An included resource to which the primary data refers.")
    public SmsSendConfirmationResourceObject data;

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

    // Ensures data is never null on a new document, so code can write straight into its fields;
    // the other top-level members start as null.
    public SmsSendConfirmationResourceDocument() {
        this.data = new SmsSendConfirmationResourceObject();
    }

    public static class SmsSendConfirmationResourceObject {
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                description = "Identifies the type of this resource; type and id together make a resource unique.")
        public SmsSendConfirmationTypeEnum type = SmsSendConfirmationTypeEnum.TYPE;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = """
                Identifies the instance of this resource; type and id together make a resource unique.
                While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create
                a resource.""")
        public String id;

        @Schema(description = "Attributes of this resource.")
        public SmsSendConfirmation attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        /**
         * Resource-level meta uses Metadata, while the document-level meta field uses
         * DocumentMetadata, so the two levels are filled through different types.
         */
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
    }
}
