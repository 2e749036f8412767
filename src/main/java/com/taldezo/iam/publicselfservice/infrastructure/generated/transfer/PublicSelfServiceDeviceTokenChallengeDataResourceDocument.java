/*
 * Models the JSON:API single-resource document for a device-token challenge, using plain public
 * fields annotated for the OpenAPI schema. The top level carries data, included resources, the
 * jsonapi object, links and meta. The nested class describes the one resource object those members
 * wrap. Constructing the document also constructs its data object, whose type is already set, so
 * only attributes and id are left for the caller to fill.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceDeviceTokenChallengeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Suppresses SpotBugs' unread-public-field report, since nothing in this class reads the fields it
 * exposes.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class PublicSelfServiceDeviceTokenChallengeDataResourceDocument {

    /**
     * Eagerly created so that a fresh document has a data object to fill; the public field can
     * still be overwritten with null.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public PublicSelfServiceDeviceTokenChallengeDataResourceDocument.PublicSelfServiceDeviceTokenChallengeDataResourceObject data = new PublicSelfServiceDeviceTokenChallengeDataResourceDocument.PublicSelfServiceDeviceTokenChallengeDataResourceObject();

    /**
     * The uniqueItems flag affects the schema only; the List keeps duplicates and is null by
     * default.
     */
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class PublicSelfServiceDeviceTokenChallengeDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public PublicSelfServiceDeviceTokenChallengeData attributes;

        @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Initialised to the enum's only constant, so the resource type is fixed unless code
         * reassigns the public field.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public PublicSelfServiceDeviceTokenChallengeDataTypeEnum type = PublicSelfServiceDeviceTokenChallengeDataTypeEnum.TYPE;

    }
}
