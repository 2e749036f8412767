/*
 * Response body shape for a JSON:API collection of device resources. data holds one resource
 * object per device, and included, jsonapi, links and meta are top-level members whose schemas
 * point into json-api.yaml. All fields are public and set directly by callers; the SpotBugs
 * suppression covers fields that no code here reads. Each nested resource object presets its type,
 * so callers fill only attributes and id plus any optional links, meta or relationships.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalAirlock2FADeviceData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class TransactionApprovalAirlock2FADeviceDataCollectionDocument {

    /**
     * No initializer, so data stays null until a list is assigned, unlike the single-resource
     * documents whose data is created eagerly.
     */
    public List<TransactionApprovalAirlock2FADeviceDataResourceObject> data;

    /**
     * Documented as an array of unique items whose elements reference ResourceObjectBase; the Java
     * element type is Object, so any resource shape fits.
     */
    @ArraySchema(
        uniqueItems = true,
        arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
        schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase")
    )
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class TransactionApprovalAirlock2FADeviceDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public TransactionApprovalAirlock2FADeviceData attributes;

        /**
         * Required only in the schema; nothing here sets it, so a resource object built without it
         * keeps a null id.
         */
        @Schema(
            description = "The temporary id of this Airlock 2FA device. To be used in the follow-up call to select a device.",
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Preset to the enum's single constant, so every element carries the same type without
         * callers setting it.
         */
        @Schema(
            description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        public TransactionApprovalAirlock2FADeviceDataTypeEnum type = TransactionApprovalAirlock2FADeviceDataTypeEnum.TYPE;
    }

}
