/*
 * Models a JSON:API response whose primary data is a single TOTP activation-letter order resource,
 * wrapping TotpActivationLetterOrderData attributes with an id and a type tag. The data object is
 * created along with the document and its type is already preset, so a caller can set
 * data.attributes and data.id right away without a null check. The remaining document fields
 * (included, jsonapi, links, meta) start null. The annotations only describe this shape for the
 * OpenAPI specification and refer the shared parts to the json-api.yaml components.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.TotpActivationLetterOrderData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class TotpActivationLetterOrderDataResourceDocument {
    /**
     * Created eagerly, so a new document never has null data. The nested object still has null
     * attributes and id until they are filled in.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public TotpActivationLetterOrderDataResourceDocument.TotpActivationLetterOrderDataResourceObject data = new TotpActivationLetterOrderDataResourceDocument.TotpActivationLetterOrderDataResourceObject();
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;
    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class TotpActivationLetterOrderDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public TotpActivationLetterOrderData attributes;
        /**
         * Has no default and stays null until set, even though the schema marks it required.
         */
        @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        /**
         * Per-resource metadata uses Metadata, unlike the document-level meta field, which uses
         * DocumentMetadata.
         */
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public TotpActivationLetterOrderDataTypeEnum type = TotpActivationLetterOrderDataTypeEnum.TYPE;
    }
}
