/*
 * Describes the response body for a single tech client in JSON:API form, annotated for Swagger's
 * OpenAPI description. The top-level data is one nested resource object with an id,
 * PlainTechClientData attributes and a type fixed to the tech client type. The sibling members
 * included, links, meta and jsonapi default to null. The classes are plain holders without
 * methods, so callers set the public fields directly before the document is serialized.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.PlainTechClientData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * The public fields are never read by Java code in this class, so the SpotBugs unread-field
 * warning is suppressed.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class PlainTechClientDataResourceDocument {
    /**
     * Created up front, so callers can write data.id and data.attributes directly; attributes,
     * links, meta and relationships inside it start null.
     */
    @Schema(description = "An included resource to which the primary data refers.")
    public PlainTechClientDataResourceObject data = new PlainTechClientDataResourceObject();

    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"),
            arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow " +
                    "responses that include related resources along with the requested primary resources. Such " +
                    "responses are called \"compound documents\"."),
            uniqueItems = true)
    public List<Object> included;
    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class PlainTechClientDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public PlainTechClientData attributes;
        /**
         * Any string is accepted here with no format check. The REQUIRED mode shapes the generated
         * schema only, so a null id is not rejected by this class.
         */
        @Schema(requiredMode = REQUIRED, description = "Identifies the instance of this resource; type and id " +
                "together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a " +
                "client-generated ID in a request to create\na resource.")
        public String id;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        /**
         * Set to the single enum constant at construction, so each tech client resource object
         * already carries its type.
         */
        @Schema(requiredMode = REQUIRED, description = "Identifies the type of this resource; type and id together " +
                "make a resource unique.")
        public PlainTechClientDataTypeEnum type = PlainTechClientDataTypeEnum.TYPE;
    }
}
