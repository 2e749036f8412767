/*
 * Models a JSON:API response document whose primary data is a list of 2FA activation letter order
 * resources. It also holds the top-level jsonapi, links, meta and an optional included list, kept
 * as public fields annotated for the OpenAPI schema. The nested resource object presets its type
 * to the order constant when created, and the caller supplies id, attributes and any
 * relationships, links or meta. With no document constructor, the data list and all other
 * top-level members remain null until a caller assigns them.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.Airlock2FAActivationLetterOrderData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the static-analysis warning for public fields that no code in this file reads.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class Airlock2FAActivationLetterOrderDataCollectionDocument {
    /**
     * The caller creates this list and adds one element per activation letter order, which stays
     * in insertion order.
     */
    public List<Airlock2FAActivationLetterOrderDataResourceObject> data;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(description = """
        A collection of included resources to which the primary data refers.""")
    public static class Airlock2FAActivationLetterOrderDataResourceObject {
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED)
        public Airlock2FAActivationLetterOrderDataTypeEnum type;

        @Schema(
            description = "The Airlock 2FA activation letter order ID",
            requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(description = "Attributes of this resource.")
        public Airlock2FAActivationLetterOrderData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        /**
         * Presets the order type constant, so no element leaves construction without a type.
         */
        public Airlock2FAActivationLetterOrderDataResourceObject() {
            this.type = Airlock2FAActivationLetterOrderDataTypeEnum.TYPE;
        }
    }

    /**
     * Null unless set; uniqueItems is declared in the schema only, and the list accepts
     * duplicates.
     */
    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"),
        arraySchema = @Schema(description = """
            To reduce the number of HTTP requests, servers **MAY** allow responses that include \
            related resources along with the requested primary resources. Such responses are called \
            "compound documents\"."""), uniqueItems = true)
    public List<Object> included;
}
