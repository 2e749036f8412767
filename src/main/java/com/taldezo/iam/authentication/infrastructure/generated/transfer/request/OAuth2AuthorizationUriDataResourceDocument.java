/*
 * Models a single-resource JSON:API document: the outer class mirrors the top-level members, and
 * the nested class mirrors the one primary resource object. All state is public fields with no
 * behaviour, so code that builds or reads a document works on the fields directly. A new instance
 * already holds a data object whose type is preset, so a caller supplies only id, attributes and
 * any optional links, meta or relationships. The Swagger annotations shape only the published
 * OpenAPI schema and do not check values at run time.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.request;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.request.OAuth2AuthorizationUriData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * No code in the class reads its public fields, which is the pattern this SpotBugs warning
 * reports, so the warning is suppressed here.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class OAuth2AuthorizationUriDataResourceDocument {

    @Schema(description = "An included resource to which the primary data refers.")
    public OAuth2AuthorizationUriDataResourceObject data = new OAuth2AuthorizationUriDataResourceObject();

    /**
     * The schema declares unique items, but a List accepts duplicates, so uniqueness holds only if
     * whoever fills it keeps it; the field is null when nothing is included.
     */
    @ArraySchema(uniqueItems = true, arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    public static class OAuth2AuthorizationUriDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public OAuth2AuthorizationUriData attributes;

        /**
         * Nothing here sets id, so it stays null until a caller assigns it, even though the schema
         * marks it required.
         */
        @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.", requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
        public OAuth2AuthorizationUriDataTypeEnum type = OAuth2AuthorizationUriDataTypeEnum.TYPE;
    }
}
