/*
 * Models a JSON:API collection response listing Airlock 2FA hardware-device resources. Each
 * element wraps UserAirlock2FAHardwareDeviceData attributes, an id and a preset type tag. The
 * caller populates the public fields directly, and every document-level field, including data,
 * begins as null. The annotations only describe this structure for the OpenAPI specification, with
 * shared JSON:API parts referenced from json-api.yaml.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserAirlock2FAHardwareDeviceData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Turns off the static-analysis complaint about public fields that this class never reads.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class UserAirlock2FAHardwareDeviceDataCollectionDocument {
    /**
     * Null until assigned, since it has no initializer. An element list must be set before any
     * devices are added.
     */
    public List<UserAirlock2FAHardwareDeviceDataCollectionDocument.UserAirlock2FAHardwareDeviceDataResourceObject> data;
    /**
     * Item uniqueness is stated for the schema only; a List would still hold duplicate entries.
     */
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;
    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class UserAirlock2FAHardwareDeviceDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public UserAirlock2FAHardwareDeviceData attributes;
        /**
         * Unlike the other resource objects, the schema describes this id as the hardware device's
         * own identifier. It has no default and is null until set.
         */
        @Schema(description = "The Airlock 2FA hardware device ID", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public UserAirlock2FAHardwareDeviceDataTypeEnum type = UserAirlock2FAHardwareDeviceDataTypeEnum.TYPE;
    }
}
