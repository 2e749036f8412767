/*
 * Models a JSON:API single-resource response holding administrator password generation data, plus
 * optional included resources, jsonapi object, top-level links and meta. OpenAPI annotations
 * describe each member, and shared JSON:API structures are referenced from json-api.yaml. The
 * constructor creates the nested resource object with its type preset, so callers assign the id,
 * the generation attributes and any optional members they need.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.administrator.AdministratorPasswordGenerationData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Suppresses the SpotBugs warning for public fields that are not read in this code, as the fields
 * are set directly with no getters.
 */
@SuppressFBWarnings({"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
public class AdministratorPasswordGenerationDataResourceDocument {
    @Schema(description = "An included resource to which the primary data refers.")
    public AdministratorPasswordGenerationDataResourceObject data;

    // Stays null unless assigned; the schema declares the items unique and shaped as
    // ResourceObjectBase, though the Java type accepts any Object.
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description =
            "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources " +
                    "along with the requested primary resources. Such responses are called \"compound documents\"."),
            schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    // Pre-creating data lets callers write data.id and data.attributes straight away without a
    // null check.
    public AdministratorPasswordGenerationDataResourceDocument() {
        this.data = new AdministratorPasswordGenerationDataResourceObject();
    }

    public static class AdministratorPasswordGenerationDataResourceObject {
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                description = "Identifies the type of this resource; type and id together make a resource unique.")
        public AdministratorPasswordGenerationDataTypeEnum type = AdministratorPasswordGenerationDataTypeEnum.TYPE;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = """
                Identifies the instance of this resource; type and id together make a resource unique.
                While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create
                a resource.""")
        public String id;

        @Schema(description = "Attributes of this resource.")
        public AdministratorPasswordGenerationData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        /**
         * Uses Metadata, while the document-level meta field uses DocumentMetadata, so values
         * cannot move between the two levels unchanged.
         */
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
    }
}
