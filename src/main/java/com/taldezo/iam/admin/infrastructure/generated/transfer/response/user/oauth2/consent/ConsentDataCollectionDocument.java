/*
 * Models a JSON:API response document that lists consent resources. Its primary data is a list of
 * resource objects, alongside the top-level jsonapi, links, meta and an optional included list,
 * each a public field annotated for the OpenAPI schema. The nested resource object fixes its type
 * to the consent constant when built, leaving id, attributes, relationships, links and meta to the
 * caller. The document has no constructor, so the data list, like every other top-level member, is
 * null until assigned.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.oauth2.consent;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.oauth2.consent.ConsentData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Public fields that nothing in this file reads trigger the static-analysis warning suppressed
 * here.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class ConsentDataCollectionDocument {
    /**
     * Callers create and fill this list, one element per consent, in the order they add them.
     */
    public List<ConsentDataResourceObject> data;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(description = """
        A collection of included resources to which the primary data refers.""")
    public static class ConsentDataResourceObject {
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED)
        public ConsentDataTypeEnum type;

        @Schema(
            description = "Identifier of the consent.",
            requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(description = "Attributes of this resource.")
        public ConsentData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        /**
         * Presets type, so each new consent element is already tagged with the consent type
         * string.
         */
        public ConsentDataResourceObject() {
            this.type = ConsentDataTypeEnum.TYPE;
        }
    }

    /**
     * Null unless set; the uniqueItems flag lives only in the schema annotation, not in the list.
     */
    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"),
        arraySchema = @Schema(description = """
            To reduce the number of HTTP requests, servers **MAY** allow responses that include \
            related resources along with the requested primary resources. Such responses are called \
            "compound documents\"."""), uniqueItems = true)
    public List<Object> included;
}
