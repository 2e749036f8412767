/*
 * Response body shape for a JSON:API document whose primary data is a single challenge resource.
 * Optional top-level members included, jsonapi, links and meta are described by references into
 * json-api.yaml. data is allocated with the document and carries a preset type, so callers set
 * only data.attributes and data.id. Fields are public and assigned directly; the SpotBugs
 * suppression covers fields no code here reads.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalCrontoChallengeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class TransactionApprovalCrontoChallengeDataResourceDocument {

    @Schema(description = "An included resource to which the primary data refers.")
    public TransactionApprovalCrontoChallengeDataResourceObject data = new TransactionApprovalCrontoChallengeDataResourceObject();

    /**
     * Stays null unless assigned; the schema documents it as an array of unique items referencing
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

    public static class TransactionApprovalCrontoChallengeDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public TransactionApprovalCrontoChallengeData attributes;

        /**
         * Required by the schema alone; the field has no default and remains null until a caller
         * sets it.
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
         * Preset to the only enum constant, so every resource object of this class shares one
         * type.
         */
        @Schema(
            description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        public TransactionApprovalCrontoChallengeDataTypeEnum type = TransactionApprovalCrontoChallengeDataTypeEnum.TYPE;
    }

}
