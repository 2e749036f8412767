/*
 * Models a JSON:API response whose primary data is a list of resource objects, each holding one
 * VascoCrontoLicenseImportResult as attributes. The outer class carries the top-level data,
 * included, jsonapi, links and meta members as public fields, with Swagger annotations pointing
 * most of them at json-api.yaml schemas. Each nested resource object defaults its type to the
 * single import-result enum constant. The list itself is left for the caller to create.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.VascoCrontoLicenseImportResult;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class VascoCrontoLicenseImportResultCollectionDocument {

    /**
     * Left null until assigned, so a caller with no results must set an empty list itself if it
     * wants data to be a list rather than null.
     */
    public List<VascoCrontoLicenseImportResultResourceObject> data;

    /**
     * uniqueItems appears only in the schema; the List accepts duplicates.
     */
    @ArraySchema(
        uniqueItems = true,
        arraySchema = @Schema(
            description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
        schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(
        ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(
        ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(
        ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(
        description = "A collection of included resources to which the primary data refers.")
    public static class VascoCrontoLicenseImportResultResourceObject {

        @Schema(
            description = "Attributes of this resource.")
        public VascoCrontoLicenseImportResult attributes;

        @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Identifies the instance of this resource; type and id together make a resource unique.\n"
                + "While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\n"
                + "a resource.")
        public String id;

        @Schema(
            ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(
            ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(
            ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Every element created with new starts with the type token.vasco-cronto.license.import,
         * so only id and attributes vary per import result.
         */
        @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Identifies the type of this resource; type and id together make a resource unique.")
        public VascoCrontoLicenseImportResultTypeEnum type = VascoCrontoLicenseImportResultTypeEnum.TYPE;

    }

}
