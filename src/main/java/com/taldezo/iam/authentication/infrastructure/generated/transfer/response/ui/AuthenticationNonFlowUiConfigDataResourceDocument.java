/*
 * A JSON:API response document carrying exactly one resource whose attributes are the non-flow
 * authentication UI configuration data. The public fields carry Swagger schema annotations so the
 * OpenAPI description matches the JSON:API shapes, several by reference to a shared json-api.yaml
 * file. The document creates its own primary resource object, and that object presets its type to
 * the single enum constant. A caller only fills in attributes and id, plus any optional links,
 * meta, relationships or included entries. The FindBugs suppression covers public fields that no
 * Java code in the class reads.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response.ui;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.ui.AuthenticationNonFlowUiConfigData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class AuthenticationNonFlowUiConfigDataResourceDocument {

    /**
     * Created eagerly, so callers can assign data.attributes and data.id straight away without a
     * null check.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public AuthenticationNonFlowUiConfigDataResourceObject data = new AuthenticationNonFlowUiConfigDataResourceObject();

    /**
     * Left null unless a caller sets it; the element type is Object, so any resource object can be
     * added.
     */
    @ArraySchema(
        uniqueItems = true,
        arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
        schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase")
    )
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    /**
     * The single primary resource; its optional members stay null unless set.
     */
    public static class AuthenticationNonFlowUiConfigDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public AuthenticationNonFlowUiConfigData attributes;

        /**
         * Marked required in the schema, but the constructor never sets it; it stays null until a
         * caller assigns an id.
         */
        @Schema(
            description = "Identifies the instance of this resource; type and id together make a resource unique.\n" +
                "While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\n" +
                "a resource.",
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Preset to the enum's only constant, so every resource object built here carries the same
         * type without caller action.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public AuthenticationNonFlowUiConfigDataTypeEnum type = AuthenticationNonFlowUiConfigDataTypeEnum.TYPE;
    }
}
