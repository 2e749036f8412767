/*
 * Models a JSON:API response document whose primary data is a single transaction approval flow
 * result resource, alongside optional included resources, jsonapi object, links and meta. The
 * Swagger annotations describe each public field for the OpenAPI schema, several only by reference
 * into json-api.yaml. The nested resource object holds the attributes, id and type that together
 * identify the resource.
 */
package com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.transactionapproval.api.infrastructure.transfer.response.TransactionApprovalFlowResultData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The public fields are written here but read only by whatever serializes the document, so the
 * unread-field warning is suppressed.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class TransactionApprovalFlowResultDataResourceDocument {

    /**
     * Created eagerly, so a new document already holds a resource object with its type set;
     * callers fill in id and attributes.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public TransactionApprovalFlowResultDataResourceObject data = new TransactionApprovalFlowResultDataResourceObject();

    /**
     * Elements are typed as Object and described only by reference to ResourceObjectBase, so any
     * resource kind can be placed here; the field stays null until assigned.
     */
    @ArraySchema(
        uniqueItems = true,
        arraySchema = @Schema(description =
            "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources "
                +
                "along with the requested primary resources. Such responses are called \"compound documents\"."),
        schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase")
    )
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class TransactionApprovalFlowResultDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public TransactionApprovalFlowResultData attributes;

        /**
         * Marked required in the schema, yet nothing here sets it, so it starts null.
         */
        @Schema(description = "Transaction approval session identifier", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Defaults to TYPE, so every new resource object already carries its type without the
         * caller setting it.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public TransactionApprovalFlowResultDataTypeEnum type = TransactionApprovalFlowResultDataTypeEnum.TYPE;

    }
}
