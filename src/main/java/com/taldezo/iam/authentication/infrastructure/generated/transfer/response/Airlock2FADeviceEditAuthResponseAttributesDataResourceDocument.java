/*
 * Models a single-resource JSON:API document whose outer class mirrors the top-level members and
 * whose nested class mirrors the one primary resource object. The fields are public and there are
 * no methods, so callers set and read them directly. Construction already creates the data object
 * with its type preset, so a caller only adds id, attributes and any optional links, meta or
 * relationships. Document-level meta uses DocumentMetadata, while the resource object uses
 * Metadata.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.Airlock2FADeviceEditAuthResponseAttributesData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class Airlock2FADeviceEditAuthResponseAttributesDataResourceDocument {

    @Schema(description = "An included resource to which the primary data refers.")
    public Airlock2FADeviceEditAuthResponseAttributesDataResourceObject data = new Airlock2FADeviceEditAuthResponseAttributesDataResourceObject();

    /**
     * A List accepts duplicates, so the unique-items rule in the schema holds only if the caller
     * keeps it; the field is null when nothing is included.
     */
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class Airlock2FADeviceEditAuthResponseAttributesDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public Airlock2FADeviceEditAuthResponseAttributesData attributes;

        /**
         * This is null until assigned; the required mode affects only the published schema.
         */
        @Schema(description = "The Airlock 2FA device ID", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Preset so that a fresh resource object always carries the one allowed type.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public Airlock2FADeviceEditAuthResponseAttributesDataTypeEnum type = Airlock2FADeviceEditAuthResponseAttributesDataTypeEnum.TYPE;
    }
}
