/*
 * Response body shape for a JSON:API collection of push device resources. data lists one resource
 * object per device, while included, jsonapi, links and meta are top-level members with schema
 * references into json-api.yaml. Fields are public and set directly; the SpotBugs suppression
 * covers fields no code here reads. Each resource object presets its type, leaving callers to fill
 * attributes and id and any optional links, meta or relationships.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalCrontoPushDeviceData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class TransactionApprovalCrontoPushDeviceDataCollectionDocument {

    /**
     * Has no initializer, so the list is null until a caller assigns one; the single-resource
     * documents instead create their data eagerly.
     */
    public List<TransactionApprovalCrontoPushDeviceDataResourceObject> data;

    /**
     * Schema-documented as unique items referencing ResourceObjectBase; the Object element type
     * lets any resource shape be included.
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
    public static class TransactionApprovalCrontoPushDeviceDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public TransactionApprovalCrontoPushDeviceData attributes;

        /**
         * Required only in the schema; with no default here, an element built without it has a
         * null id.
         */
        @Schema(
            description = "The temporary id of this Cronto push device. To be used in the follow-up call to select a device.",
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
         * Defaults to the single enum constant, so all elements share the same type without caller
         * action.
         */
        @Schema(
            description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        public TransactionApprovalCrontoPushDeviceDataTypeEnum type = TransactionApprovalCrontoPushDeviceDataTypeEnum.TYPE;
    }

}
