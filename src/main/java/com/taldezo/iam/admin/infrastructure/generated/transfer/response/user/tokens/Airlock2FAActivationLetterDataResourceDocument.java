/*
 * Models a JSON:API response document whose primary data is one 2FA activation letter resource,
 * with the top-level jsonapi, links, meta and an optional included list as public,
 * schema-annotated fields. The document constructor builds the resource object, and that object's
 * constructor presets the type. After construction, the caller fills data.id and data.attributes,
 * and the type string is already in place. The nested resource object has the same fields as the
 * element class of the matching collection document, but it is a separate class.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.Airlock2FAActivationLetterData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * No code here reads the public fields, so the static-analysis warning for unread public fields is
 * turned off.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class Airlock2FAActivationLetterDataResourceDocument {
    @Schema(description = "An included resource to which the primary data refers.")
    public Airlock2FAActivationLetterDataResourceObject data;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    /**
     * Because data is created eagerly, it is non-null unless a caller replaces it; the other
     * top-level fields start null.
     */
    public Airlock2FAActivationLetterDataResourceDocument() {
        this.data = new Airlock2FAActivationLetterDataResourceObject();
    }

    public static class Airlock2FAActivationLetterDataResourceObject {
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED)
        public Airlock2FAActivationLetterDataTypeEnum type;

        @Schema(
            description = "The Airlock 2FA activation letter ID",
            requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(description = "Attributes of this resource.")
        public Airlock2FAActivationLetterData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        /**
         * Fixes type to the activation letter constant on construction, so it is never null on a
         * fresh instance.
         */
        public Airlock2FAActivationLetterDataResourceObject() {
            this.type = Airlock2FAActivationLetterDataTypeEnum.TYPE;
        }
    }

    /**
     * Null by default; elements are typed Object, and uniqueness appears only in the schema.
     */
    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"),
        arraySchema = @Schema(description = """
            To reduce the number of HTTP requests, servers **MAY** allow responses that include \
            related resources along with the requested primary resources. Such responses are called \
            "compound documents\"."""), uniqueItems = true)
    public List<Object> included;
}
