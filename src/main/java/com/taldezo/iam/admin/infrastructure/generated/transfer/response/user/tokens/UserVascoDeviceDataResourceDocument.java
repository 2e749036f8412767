/*
 * Models a JSON:API response whose primary data is one resource object with UserVascoDeviceData
 * attributes, alongside the top-level included, jsonapi, links and meta members. The document
 * creates its data object at construction, so a caller can set data.id and data.attributes
 * directly. The nested type field already holds the single enum constant.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserVascoDeviceData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class UserVascoDeviceDataResourceDocument {

    @Schema(
        description = "An included resource to which the primary data refers.")
    public UserVascoDeviceDataResourceObject data = new UserVascoDeviceDataResourceObject();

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
     * Shares its simple name with the nested class in UserVascoDeviceDataCollectionDocument but is
     * a separate type, so code that fills both documents must qualify it with the outer class.
     */
    public static class UserVascoDeviceDataResourceObject {

        @Schema(
            description = "Attributes of this resource.")
        public UserVascoDeviceData attributes;

        /**
         * Described as the device ID rather than with the generic resource id text; the field is
         * null until a caller assigns it.
         */
        @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The ID of the device")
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
        public UserVascoDeviceDataTypeEnum type = UserVascoDeviceDataTypeEnum.TYPE;
    }

}
