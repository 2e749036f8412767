/*
 * Models a JSON:API collection document of mTAN token resources as plain public fields, with no
 * logic of its own. Each entry in data is a nested resource object holding the token attributes,
 * an id and a type that defaults to the one constant of PublicSelfServiceMtanTokenDataTypeEnum.
 * The top-level included, jsonapi, links and meta fields, like most nested ones, carry only
 * references into json-api.yaml for the OpenAPI schema.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceMtanTokenData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs report on public fields that no code in this class reads.
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class PublicSelfServiceMtanTokenDataCollectionDocument {
    /**
     * Starts null, unlike data in the single-resource documents, so a caller must assign a list
     * before adding token objects.
     */
    public List<PublicSelfServiceMtanTokenDataResourceObject> data;
    /**
     * uniqueItems only describes the schema; a plain List keeps duplicates and nothing in this
     * class removes them.
     */
    @ArraySchema(schema = @Schema(ref="json-api.yaml#/components/schemas/ResourceObjectBase"), arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), uniqueItems = true
    )
    public List<Object> included;
    @Schema(ref="json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref="json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref="json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class PublicSelfServiceMtanTokenDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public PublicSelfServiceMtanTokenData attributes;
        @Schema(description = "The temporary id of this mTAN token. To be used in the follow-up call to select a token.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;
        @Schema(ref="json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref="json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref="json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        /**
         * Preset so each new resource object already carries the only value the enum offers,
         * without the caller setting it.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public PublicSelfServiceMtanTokenDataTypeEnum type = PublicSelfServiceMtanTokenDataTypeEnum.TYPE;
    }
}
