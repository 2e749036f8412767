/*
 * Response body shape for a JSON:API document whose primary data is a single mobile-only challenge
 * resource. included, jsonapi, links and meta are optional top-level members described by
 * references into json-api.yaml. data is created with the document and its type is preset, so a
 * caller fills data.attributes and data.id on a fresh instance without allocating anything. Fields
 * are public and written directly; the SpotBugs suppression covers fields no code here reads.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalAirlock2FAMobileOnlyChallengeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class TransactionApprovalAirlock2FAMobileOnlyChallengeDataResourceDocument {

    @Schema(description = "An included resource to which the primary data refers.")
    public TransactionApprovalAirlock2FAMobileOnlyChallengeDataResourceObject data = new TransactionApprovalAirlock2FAMobileOnlyChallengeDataResourceObject();

    /**
     * Left null unless set; the schema describes it as an array of unique items referencing
     * ResourceObjectBase.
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

    public static class TransactionApprovalAirlock2FAMobileOnlyChallengeDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public TransactionApprovalAirlock2FAMobileOnlyChallengeData attributes;

        /**
         * Required only by the schema; it stays null until a caller assigns it.
         */
        @Schema(
            description = """
                Identifies the instance of this resource; type and id together make a resource unique.
                While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create
                a resource.""",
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
         * Preset to the only enum constant, so callers cannot leave the resource type unset.
         */
        @Schema(
            description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        public TransactionApprovalAirlock2FAMobileOnlyChallengeDataTypeEnum type = TransactionApprovalAirlock2FAMobileOnlyChallengeDataTypeEnum.TYPE;
    }

}
