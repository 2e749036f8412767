/*
 * Models a JSON:API response whose primary data is a list of license-import result resources, with
 * the optional included, jsonapi, links and meta members. Each resource object's constructor
 * presets its type, so a caller only supplies attributes and id for each entry. The Swagger
 * annotations describe the fields for the generated API schema, and FindBugs' unread-public-field
 * warning is suppressed because the fields have no getters.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.VascoOtpLicenseImportResult;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class VascoOtpLicenseImportResultCollectionDocument {

    /**
     * Unlike the single-resource document, data has no initializer, so it stays null until the
     * caller assigns a list; an empty list is also valid.
     */
    public List<VascoOtpLicenseImportResultResourceObject> data;
    /**
     * Declared as List of Object so any resource kind fits; uniqueItems is schema documentation
     * only and is not enforced by the List.
     */
    @ArraySchema(
            uniqueItems = true,
            arraySchema = @Schema(
                    description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."
            ),
            schema = @Schema(
                    ref = "json-api.yaml#/components/schemas/ResourceObjectBase"
            )
    )
    public List<Object> included;
    @Schema(
            ref = "json-api.yaml#/components/schemas/Jsonapi"
    )
    public JsonApi jsonapi;
    @Schema(
            ref = "json-api.yaml#/components/schemas/Links"
    )
    public Links links;
    @Schema(
            ref = "json-api.yaml#/components/schemas/Meta"
    )
    public DocumentMetadata meta;

    @Schema(
            description = "A collection of included resources to which the primary data refers."
    )
    public static class VascoOtpLicenseImportResultResourceObject {

        @Schema(
                description = "Attributes of this resource."
        )
        public VascoOtpLicenseImportResult attributes;
        /**
         * Required in the schema but left null by the constructor, so each entry needs its id set
         * before the document is returned.
         */
        @Schema(
                description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.",
                requiredMode = Schema.RequiredMode.REQUIRED
        )
        public String id;
        @Schema(
                ref = "json-api.yaml#/components/schemas/Links"
        )
        public Links links;
        @Schema(
                ref = "json-api.yaml#/components/schemas/Meta"
        )
        public Metadata meta;
        @Schema(
                ref = "json-api.yaml#/components/schemas/Relationships"
        )
        public Relationships relationships;
        @Schema(
                description = "Identifies the type of this resource; type and id together make a resource unique.",
                requiredMode = Schema.RequiredMode.REQUIRED
        )
        public VascoOtpLicenseImportResultTypeEnum type;

        /**
         * Fixes type to the enum's single constant, so all entries in data share one resource
         * type.
         */
        public VascoOtpLicenseImportResultResourceObject() {
            type = VascoOtpLicenseImportResultTypeEnum.TYPE;
        }
    }
}
