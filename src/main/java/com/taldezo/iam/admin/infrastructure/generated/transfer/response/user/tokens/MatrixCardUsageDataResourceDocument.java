/*
 * Models a JSON:API response document holding one matrix-card usage resource; it uses the same
 * attributes type as the collection document but wraps a single object instead of a list. The data
 * field starts as an empty resource object with its type already set, so a caller only fills in id
 * and attributes. Every member is a public mutable field with no logic, and the @Schema
 * annotations only describe the shape for OpenAPI documentation.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.MatrixCardUsageData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Other code sets these public fields but this class never reads them, which would raise the
 * SpotBugs unread-field warning; this annotation silences it.
 */
@SuppressFBWarnings({"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
public class MatrixCardUsageDataResourceDocument {
    @Schema(description = "An included resource to which the primary data refers.")
    public MatrixCardUsageDataResourceObject data = new MatrixCardUsageDataResourceObject();

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;
    // uniqueItems is a schema hint only; the Java List accepts duplicate entries and stays null
    // until assigned.
    @ArraySchema(
        uniqueItems = true,
        arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
        schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase")
    )
    public List<Object> included;

    public static class MatrixCardUsageDataResourceObject {
        @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public MatrixCardUsageDataTypeEnum type = MatrixCardUsageDataTypeEnum.TYPE;

        @Schema(description = "Attributes of this resource.")
        public MatrixCardUsageData attributes;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
    }
}
