/*
 * Models the JSON:API single-resource document for a FIDO approval challenge, using public fields
 * annotated for the OpenAPI schema. The top-level members wrap one nested resource object holding
 * the challenge attributes, an id, links, meta, relationships and a type. The data object is built
 * together with the document and its type is preset, so callers only supply attributes and the id
 * before the document leaves this layer.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceFidoApprovalChallengeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Turns off SpotBugs' report on public fields that are never read, because this class only exposes
 * them.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class PublicSelfServiceFidoApprovalChallengeDataResourceDocument {

    /**
     * Built at construction, so data is non-null on a new document, though the public field can be
     * reassigned.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public PublicSelfServiceFidoApprovalChallengeDataResourceDocument.PublicSelfServiceFidoApprovalChallengeDataResourceObject data = new PublicSelfServiceFidoApprovalChallengeDataResourceDocument.PublicSelfServiceFidoApprovalChallengeDataResourceObject();

    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class PublicSelfServiceFidoApprovalChallengeDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public PublicSelfServiceFidoApprovalChallengeData attributes;

        /**
         * Required only in the schema; it stays null until assigned.
         */
        @Schema(description = "Public self-service session identifier", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Preset to the enum's only constant, so the FIDO challenge type needs no assignment by
         * callers.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public PublicSelfServiceFidoApprovalChallengeDataTypeEnum type = PublicSelfServiceFidoApprovalChallengeDataTypeEnum.TYPE;

    }
}
