/*
 * Models a JSON:API response whose primary data is a single resource object carrying
 * license-information attributes, next to the optional included, jsonapi, links and meta members.
 * The outer constructor creates that resource object up front, and the object's own constructor
 * presets its type. A caller therefore only fills in attributes, id and any optional members. The
 * Swagger annotations describe each field for the generated API schema.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.VascoOtpLicenseData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The class exposes plain public fields with no getters, so the FindBugs warning about public
 * fields with no visible reads is silenced here.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class VascoOtpLicenseDataResourceDocument {

    @Schema(
            description = "An included resource to which the primary data refers."
    )
    public VascoOtpLicenseDataResourceObject data;
    /**
     * Typed as a List of Object so resources of any kind can be included; uniqueItems only marks
     * the array as a set in the schema, and the List itself allows duplicates.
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

    /**
     * data is never null after construction, so callers can write data.attributes and data.id
     * directly, unless they reassign data themselves.
     */
    public VascoOtpLicenseDataResourceDocument() {
        data = new VascoOtpLicenseDataResourceObject();
    }

    public static class VascoOtpLicenseDataResourceObject {

        @Schema(
                description = "Attributes of this resource."
        )
        public VascoOtpLicenseData attributes;
        /**
         * Marked required in the schema, but the constructor leaves id null, so whoever builds the
         * response must set it.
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
        public VascoOtpLicenseDataTypeEnum type;

        /**
         * Presets type to the enum's only constant, so every resource object built here reports
         * the same resource type without the caller choosing one.
         */
        public VascoOtpLicenseDataResourceObject() {
            type = VascoOtpLicenseDataTypeEnum.TYPE;
        }
    }
}
