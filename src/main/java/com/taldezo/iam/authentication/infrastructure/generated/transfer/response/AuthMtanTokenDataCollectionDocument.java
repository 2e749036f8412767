/*
 * Models a JSON:API collection document, in which data is a list of resource objects described by
 * the nested class. The outer class carries the top-level members and the nested class carries the
 * members of each resource object, all as public fields with no methods. A caller creates the
 * list, adds resource objects whose type is already preset, and sets each one's id and attributes.
 * The optional members stay null unless assigned.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthMtanTokenData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The class never reads its public fields, which is what this SpotBugs warning flags, so it is
 * suppressed.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class AuthMtanTokenDataCollectionDocument {

    /**
     * This is null by default, unlike the single-resource documents, so the list must be assigned
     * before any resource object is added.
     */
    public List<AuthMtanTokenDataResourceObject> data;

    /**
     * The List does not enforce the unique items that the schema declares; the field is null when
     * nothing is included.
     */
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class AuthMtanTokenDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public AuthMtanTokenData attributes;

        /**
         * This is null until set, even though the schema marks it required.
         */
        @Schema(description = "The temporary id of this mTAN token. To be used in the follow-up call to select a token.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Preset to the sole constant, so each new resource object is already typed.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public AuthMtanTokenDataTypeEnum type = AuthMtanTokenDataTypeEnum.TYPE;
    }
}
