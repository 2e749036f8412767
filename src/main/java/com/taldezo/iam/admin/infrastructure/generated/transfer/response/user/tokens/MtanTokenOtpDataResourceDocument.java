/*
 * Models a JSON:API response document holding one mTAN token OTP resource: the outer class carries
 * the document-level members, and the nested class carries that single resource. The data field
 * starts as an empty resource object with its type already set, so a caller only fills in id and
 * attributes before passing the document on. Every member is a public mutable field with no logic,
 * and the @Schema annotations only describe the shape for OpenAPI documentation.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.MtanTokenOtpData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Other code sets these public fields but this class never reads them, which would raise the
 * SpotBugs unread-field warning; this annotation silences it.
 */
@SuppressFBWarnings({"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
public class MtanTokenOtpDataResourceDocument {
    @Schema(description = "An included resource to which the primary data refers.")
    public MtanTokenOtpDataResourceObject data = new MtanTokenOtpDataResourceObject();

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;
    // uniqueItems only marks the array as a set in the schema; the Java List accepts duplicates
    // and stays null until assigned.
    @ArraySchema(
        uniqueItems = true,
        arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
        schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase")
    )
    public List<Object> included;

    public static class MtanTokenOtpDataResourceObject {
        @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public MtanTokenOtpDataTypeEnum type = MtanTokenOtpDataTypeEnum.TYPE;

        @Schema(description = "Attributes of this resource.")
        public MtanTokenOtpData attributes;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
    }
}
