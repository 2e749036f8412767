/*
 * A JSON:API collection document for secret questions, written as public fields with OpenAPI
 * schema annotations. Unlike the nested resources' type field, data has no initial value and stays
 * null until a caller assigns a list. Each list entry is a SecretQuestionDataResourceObject whose
 * type defaults to TYPE. The other top-level fields take their schemas by reference from
 * json-api.yaml components.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.login.rest.infrastructure.transfer.SecretQuestionData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs unread-public-field pattern, since this class's own code never reads its
 * public fields.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class SecretQuestionDataCollectionDocument {
    
    /**
     * Has no initial value, so callers must create the list before adding resource objects.
     */
    public List<SecretQuestionDataResourceObject> data;
    
    /**
     * uniqueItems only documents the schema; nothing here prevents duplicate entries.
     */
    @ArraySchema(
        uniqueItems = true,
        arraySchema = @Schema(
            description = "To reduce the number of HTTP requests, servers **MAY** allow " +
                    "responses that include related resources along with the requested " +
                    "primary resources. Such responses are called \"compound documents\"."
        ),
        schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase")
    )
    public List<Object> included;
    
    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(
        description = "A collection of included resources to which the primary data refers."
    )
    public static class SecretQuestionDataResourceObject {
        
        @Schema(description = "Attributes of this resource.")
        public SecretQuestionData attributes;
        
        @Schema(
            description = "Identifies the instance of this resource; type and id together make a " +
                "resource unique.\n" +
                "While the server always returns a valid ID value, it MAY accept a client-generated " +
                "ID in a request to create\na resource.",
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        public String id;
        
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        
        @Schema(
            description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        public SecretQuestionDataTypeEnum type = SecretQuestionDataTypeEnum.TYPE;

    }
}
