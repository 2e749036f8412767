/*
 * Models a JSON:API response document whose primary data is a list of 2FA app device resources. It
 * also holds the top-level jsonapi, links, meta and an optional included list, each a public field
 * with OpenAPI schema annotations. Every nested resource object presets its type to the app device
 * constant in its constructor, leaving id and attributes, plus any relationships, links and meta,
 * to the caller. The document has no constructor, so the data list is null until a caller assigns
 * one.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.Airlock2FAAppDeviceData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Suppresses the static-analysis warning about public fields that nothing in this file reads.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class Airlock2FAAppDeviceDataCollectionDocument {
    /**
     * A caller-created list of app device resource objects, kept in whatever order they are added.
     */
    public List<Airlock2FAAppDeviceDataResourceObject> data;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(description = """
        A collection of included resources to which the primary data refers.""")
    public static class Airlock2FAAppDeviceDataResourceObject {
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED)
        public Airlock2FAAppDeviceDataTypeEnum type;

        @Schema(
            description = "The Airlock 2FA app device ID",
            requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(description = "Attributes of this resource.")
        public Airlock2FAAppDeviceData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        /**
         * Sets the only type constant, so each app device element is tagged from creation.
         */
        public Airlock2FAAppDeviceDataResourceObject() {
            this.type = Airlock2FAAppDeviceDataTypeEnum.TYPE;
        }
    }

    /**
     * Null by default; the Object-typed list itself does not enforce the schema's uniqueItems.
     */
    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"),
        arraySchema = @Schema(description = """
            To reduce the number of HTTP requests, servers **MAY** allow responses that include \
            related resources along with the requested primary resources. Such responses are called \
            "compound documents\"."""), uniqueItems = true)
    public List<Object> included;
}
