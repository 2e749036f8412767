/*
 * Models a JSON:API response whose primary data is one resource object carrying
 * VascoCrontoLicenseData attributes. The top-level included, jsonapi, links and meta members are
 * public fields described through Swagger annotations, mostly by reference to json-api.yaml
 * schemas. The data object exists from construction and its type defaults to the only
 * VascoCrontoLicenseDataTypeEnum constant, so callers set id and attributes on it.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.VascoCrontoLicenseData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * None of the public fields is read here, hence the SpotBugs suppression for unread public fields.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class VascoCrontoLicenseDataResourceDocument {

    @Schema(
        description = "An included resource to which the primary data refers.")
    public VascoCrontoLicenseDataResourceObject data = new VascoCrontoLicenseDataResourceObject();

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

    /**
     * Unlike the nested classes of the collection documents, this one carries no class-level
     * Schema description, and its id uses the generic type-plus-id wording.
     */
    public static class VascoCrontoLicenseDataResourceObject {

        @Schema(
            description = "Attributes of this resource.")
        public VascoCrontoLicenseData attributes;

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

        @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Identifies the type of this resource; type and id together make a resource unique.")
        public VascoCrontoLicenseDataTypeEnum type = VascoCrontoLicenseDataTypeEnum.TYPE;
    }

}
