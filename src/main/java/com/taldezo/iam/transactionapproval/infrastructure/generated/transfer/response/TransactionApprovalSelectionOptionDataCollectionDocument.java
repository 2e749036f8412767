package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalSelectionOptionData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Nothing in this class reads its public fields, which SpotBugs reports as
 * URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD; the annotation turns that check off for the class. All
 * outer fields start as null, so data stays null, not an empty list, until a caller assigns one.
 * The uniqueItems flag on included only shapes the schema; a plain List still keeps duplicates and
 * insertion order. Each resource object starts with type set to the single TYPE constant, so every
 * option in data shares one type. Since type and id together make a resource unique, the required
 * option id must be set on each element and differ within one list.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class TransactionApprovalSelectionOptionDataCollectionDocument {

    /**
     * A collection of included resources to which the primary data refers.
     **/
    public List<TransactionApprovalSelectionOptionDataResourceObject> data;
    /**
     * To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along
     * with the requested primary resources. Such responses are called \"compound documents\".
     */
    @ArraySchema(uniqueItems = true,
            arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
            schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;
    /**
     * Provides metadata about the JSON:API version.
     */
    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    /**
     * A links object associated with the primary data.
     */
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    /**
     * A meta object containing non-standard meta-information about a resource that can not be represented as an
     * attribute or relationship
     */
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    /**
     * A collection of included resources to which the primary data refers.
     */
    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class TransactionApprovalSelectionOptionDataResourceObject {
        /**
         * Attributes of this resource.
         **/
        @Schema(description = "Attributes of this resource.")
        public TransactionApprovalSelectionOptionData attributes;
        /**
         * The identifier of this option.
         **/
        @Schema(description = "The identifier of this option.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;
        /**
         * A links object associated with the resource object.
         */
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        /**
         * A meta object containing non-standard meta-information about a resource that can not be represented as an
         * attribute or relationship
         */
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        /**
         * A relationship, representing references from the resource object in which it's defined to other resource
         * objects.
         */
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        /**
         * Identifies the type of this resource; type and id together make a resource unique.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public TransactionApprovalSelectionOptionDataTypeEnum type = TransactionApprovalSelectionOptionDataTypeEnum.TYPE;
    }
}
