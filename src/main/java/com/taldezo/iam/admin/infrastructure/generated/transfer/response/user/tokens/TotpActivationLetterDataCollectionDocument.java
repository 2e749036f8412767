/*
 * Models a JSON:API collection response whose primary data is a list of TOTP activation-letter
 * resources. Each element wraps TotpActivationLetterData attributes with an id and a preset type
 * tag. All document-level fields are plain public fields with no defaults, so data, included,
 * jsonapi, links and meta stay null until the caller assigns them. The annotations only describe
 * the shape to the OpenAPI specification, and they delegate the shared JSON:API parts to the
 * json-api.yaml components.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.TotpActivationLetterData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Suppresses the static-analysis warning that these public fields are never read within this
 * class.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class TotpActivationLetterDataCollectionDocument {
    /**
     * No initializer, so it is null on a new document. A list has to be assigned before elements
     * can be added.
     */
    public List<TotpActivationLetterDataCollectionDocument.TotpActivationLetterDataResourceObject> data;
    /**
     * The schema declares the items unique, but the List type itself does not reject duplicates.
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
    public static class TotpActivationLetterDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public TotpActivationLetterData attributes;
        @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public TotpActivationLetterDataTypeEnum type = TotpActivationLetterDataTypeEnum.TYPE;
    }
}
