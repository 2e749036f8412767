/*
 * A JSON:API response document carrying exactly one resource whose attributes are the OpenID
 * Connect session management UI configuration data. Its public fields carry Swagger schema
 * annotations, several by reference to the shared json-api.yaml components, so the generated
 * OpenAPI description matches. The document creates its own primary resource object, and that
 * object presets its type to the only enum constant. A caller must still supply the attributes and
 * the required id. The FindBugs suppression covers public fields that no Java code in the class
 * reads.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response.ui;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.ui.OpenIdConnectSessionManagementUiConfigData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class OpenIdConnectSessionManagementUiConfigDataResourceDocument {

    /**
     * Created eagerly, so callers can fill data.attributes and data.id without first building the
     * resource object.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public OpenIdConnectSessionManagementUiConfigDataResourceObject data = new OpenIdConnectSessionManagementUiConfigDataResourceObject();

    /**
     * Null by default; because the element type is Object, the list holds any resource objects the
     * caller supplies.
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
     * The primary resource; links, meta and relationships stay null unless a caller sets them.
     */
    public static class OpenIdConnectSessionManagementUiConfigDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public OpenIdConnectSessionManagementUiConfigData attributes;

        /**
         * Required by the schema, yet never initialised here; the caller must assign it or it
         * stays null.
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
         * Preset to the enum's only constant, so every instance carries the same resource type
         * string.
         */
        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public OpenIdConnectSessionManagementUiConfigDataTypeEnum type = OpenIdConnectSessionManagementUiConfigDataTypeEnum.TYPE;
    }
}
