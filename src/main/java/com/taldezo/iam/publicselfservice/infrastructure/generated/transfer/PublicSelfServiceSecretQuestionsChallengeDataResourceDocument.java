/*
 * Models a JSON:API document whose primary data is one resource wrapping
 * PublicSelfServiceSecretQuestionsChallengeData attributes. Creating the document also creates its
 * data object, so attributes and id can be written without a null check, while included, jsonapi,
 * links and meta start null. The nested object sets its type to the single constant of
 * PublicSelfServiceSecretQuestionsChallengeDataTypeEnum; its other fields stay empty until the
 * caller fills them.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceSecretQuestionsChallengeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Keeps SpotBugs from reporting public fields that this class never reads itself.
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class PublicSelfServiceSecretQuestionsChallengeDataResourceDocument {
    /**
     * Created eagerly, so a new document always has a resource object to fill; setting it to null
     * removes that guarantee.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public PublicSelfServiceSecretQuestionsChallengeDataResourceObject data = new PublicSelfServiceSecretQuestionsChallengeDataResourceObject();
    /**
     * uniqueItems is a schema statement only; the List gives no check against repeated items.
     */
    @ArraySchema(schema = @Schema(ref="json-api.yaml#/components/schemas/ResourceObjectBase"), arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
            uniqueItems = true
    )
    public List<Object> included;
    @Schema(ref="json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref="json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref="json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class PublicSelfServiceSecretQuestionsChallengeDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public PublicSelfServiceSecretQuestionsChallengeData attributes;
        @Schema(description = "Public self-service session identifier", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;
        @Schema(ref="json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref="json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref="json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        /**
         * Starts as the enum's only value, so the caller need not assign the type.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public PublicSelfServiceSecretQuestionsChallengeDataTypeEnum type = PublicSelfServiceSecretQuestionsChallengeDataTypeEnum.TYPE;
    }
}
