/*
 * Response body shape for a JSON:API document with one offline challenge resource as its primary
 * data. The optional top-level members included, jsonapi, links and meta carry schema references
 * into json-api.yaml. The document builds its resource object up front with the type already set,
 * so callers only assign data.attributes and data.id. All fields are public and written directly;
 * the SpotBugs suppression covers fields no code here reads.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalAirlock2FAOfflineChallengeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class TransactionApprovalAirlock2FAOfflineChallengeDataResourceDocument {

    @Schema(description = "An included resource to which the primary data refers.")
    public TransactionApprovalAirlock2FAOfflineChallengeDataResourceObject data = new TransactionApprovalAirlock2FAOfflineChallengeDataResourceObject();

    /**
     * No default; it remains null unless a caller supplies a list, documented as unique items
     * referencing ResourceObjectBase.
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

    public static class TransactionApprovalAirlock2FAOfflineChallengeDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public TransactionApprovalAirlock2FAOfflineChallengeData attributes;

        /**
         * Marked required in the schema only; nothing here fills it, so it is null until assigned.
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
         * Defaults to the enum's single constant, giving every resource object of this class the
         * same type.
         */
        @Schema(
            description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        public TransactionApprovalAirlock2FAOfflineChallengeDataTypeEnum type = TransactionApprovalAirlock2FAOfflineChallengeDataTypeEnum.TYPE;
    }

}
