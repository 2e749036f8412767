/*
 * Defines the JSON:API response document for one static UI configuration resource. It holds a
 * primary data object, an optional list of compound-document resources, and jsonapi, links and
 * meta members. Serialization works off the public fields. The @Schema and @ArraySchema
 * annotations mirror that layout in the OpenAPI description and refer to json-api.yaml for the
 * standard members.
 */
package com.taldezo.iam.flow.ui.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.flow.ui.infrastructure.transfer.response.StaticUiConfigurationData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The public fields have no readers inside this class, which is why this warning is suppressed.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class StaticUiConfigurationDataResourceDocument {

    /**
     * Created eagerly, so data is never null on a new document and its type is already filled in.
     */
    @Schema(description = """
            An included resource to which the primary data refers.""")
    public StaticUiConfigurationDataResourceObject data = new StaticUiConfigurationDataResourceObject();

    /**
     * Declared as List<Object>, so values of any kind are accepted. Uniqueness and the
     * ResourceObjectBase shape are stated only in the schema.
     */
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = """
            To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called "compound documents"."""), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    /**
     * Nested resource: attributes carry the static UI configuration, and type plus id make it
     * unique.
     */
    public static class StaticUiConfigurationDataResourceObject {

        @Schema(description = """
                Attributes of this resource.""")
        public StaticUiConfigurationData attributes;

        @Schema(description = """
                Identifies the instance of this resource; type and id together make a resource unique.
                While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create
                a resource.""", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        /**
         * Defaults to the TYPE constant. The id must still be set, because the schema requires it
         * and it has no default.
         */
        @Schema(description = """
                Identifies the type of this resource; type and id together make a resource unique.""", requiredMode = Schema.RequiredMode.REQUIRED)
        public StaticUiConfigurationDataTypeEnum type = StaticUiConfigurationDataTypeEnum.TYPE;
    }
}
