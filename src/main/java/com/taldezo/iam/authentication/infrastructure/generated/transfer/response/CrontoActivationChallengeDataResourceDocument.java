/*
 * Models a JSON:API single-resource response document whose primary data carries
 * CrontoActivationChallengeData attributes. To build one, a caller takes a new document, whose
 * resource object and type already exist, and assigns id and attributes. The remaining members, at
 * both levels, stay null unless set.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.CrontoActivationChallengeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The suppression covers the unread-field report, since state is held only in public fields
 * without accessors.
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class CrontoActivationChallengeDataResourceDocument {
    /**
     * Initialized eagerly; replacing it with null would leave the document without primary data.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public CrontoActivationChallengeDataResourceObject data = new CrontoActivationChallengeDataResourceObject();

    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"),
            uniqueItems = true,
            arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow " +
                    "responses that include related resources along with the requested primary resources. Such " +
                    "responses are called \"compound documents\"."))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class CrontoActivationChallengeDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public CrontoActivationChallengeData attributes;

        /**
         * Required in the generated schema; being a plain field, it stays null until assigned.
         */
        @Schema(
                description = "Identifies the instance of this resource; type and id together make a resource unique." +
                        "\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID " +
                        "in a request to create" +
                        "\na resource.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        /**
         * Relationships are shaped by the referenced shared schema and are null here unless a
         * caller links other resources.
         */
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Defaults to the single enum constant, and toString maps it to the type string, so no
         * caller needs to set it.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public CrontoActivationChallengeDataTypeEnum type = CrontoActivationChallengeDataTypeEnum.TYPE;
    }
}
