/*
 * Models a JSON:API style single-resource response for one Cronto device: a resource object with a
 * fixed type, an id and CrontoDeviceData attributes. The document-level parts sit beside it:
 * included resources, the jsonapi object, links and meta. The fields are public with no logic, and
 * the Swagger annotations only describe the OpenAPI schema. The document creates its data object
 * up front, so a caller fills in id and attributes on it instead of building one.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.CrontoDeviceData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs report for public fields that no code in this class reads.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class CrontoDeviceDataResourceDocument {

    /**
     * Allocated with the document, so data is never null on a new instance, while the other
     * top-level fields are null until set.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public CrontoDeviceDataResourceObject data = new CrontoDeviceDataResourceObject();

    /**
     * The List accepts repeated items even though the schema declares them unique.
     */
    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"), uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** " +
            "allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    /**
     * A separate type from the same-named nested class in the collection document, so values must
     * be copied field by field between them.
     */
    public static class CrontoDeviceDataResourceObject {

        /**
         * Starts as the enum's only constant, so callers never need to set the type.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public CrontoDeviceDataTypeEnum type = CrontoDeviceDataTypeEnum.TYPE;

        @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(description = "Attributes of this resource.")
        public CrontoDeviceData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

    }


}
