/*
 * Models a JSON:API collection response whose primary data is a list of secret-question resources,
 * each wrapping a SecretQuestionData attribute object together with an id and a type tag. Callers
 * fill the public fields directly. The annotations only describe this shape for the OpenAPI
 * specification, and they point the shared parts (included, jsonapi, links, meta) at the
 * json-api.yaml components. Only each element's type has a default, so a new document has null
 * data, included, jsonapi, links and meta until they are assigned.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.SecretQuestionData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the static-analysis finding about public fields that no code in this class reads.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class SecretQuestionDataCollectionDocument {
    /**
     * Starts null because it has no initializer. The single-resource documents work differently
     * and pre-create their data object, so here the caller must assign a list before adding
     * elements.
     */
    public List<SecretQuestionDataCollectionDocument.SecretQuestionDataResourceObject> data;
    /**
     * Uniqueness of included items is declared only in the schema. A List accepts duplicates, so
     * nothing in this class enforces it.
     */
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;
    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class SecretQuestionDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public SecretQuestionData attributes;
        @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public SecretQuestionDataTypeEnum type = SecretQuestionDataTypeEnum.TYPE;
    }
}
