package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.transactionapproval.infrastructure.transfer.response.TransactionApprovalResendMtanOtpPossibleData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Nothing in this class reads its public fields, which SpotBugs reports as
 * URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD; the annotation turns that check off for the class. Unlike
 * the collection documents, data is created up front as an empty resource object. A caller can
 * therefore set document.data.attributes and document.data.id at once, with no null check; only
 * included, jsonapi, links and meta start as null. That empty object already has type set to the
 * single TYPE constant, while its attributes and id start null. Because id is marked required, a
 * document sent without setting it does not meet its own schema. The uniqueItems flag on included
 * only shapes the schema; a List still keeps duplicates and insertion order.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class TransactionApprovalResendMtanOtpPossibleDataResourceDocument {

    /**
     * An included resource to which the primary data refers.
     **/
    @Schema(description = "An included resource to which the primary data refers.")
    public TransactionApprovalResendMtanOtpPossibleDataResourceObject data = new TransactionApprovalResendMtanOtpPossibleDataResourceObject();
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
     * An included resource to which the primary data refers.
     */
    public static class TransactionApprovalResendMtanOtpPossibleDataResourceObject {
        /**
         * Attributes of this resource.
         **/
        @Schema(description = "Attributes of this resource.")
        public TransactionApprovalResendMtanOtpPossibleData attributes;
        /**
         * Identifies the instance of this resource; type and id together make a resource unique.
         * While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create
         * a resource.
         **/
        @Schema(description = """
                Identifies the instance of this resource; type and id together make a resource unique.
                While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create
                a resource.""",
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
        public TransactionApprovalResendMtanOtpPossibleDataTypeEnum type = TransactionApprovalResendMtanOtpPossibleDataTypeEnum.TYPE;
    }
}
