/*
 * Defines the JSON:API response document that carries one resolved technical client. It is written
 * as public fields, and Swagger annotations describe them for the API schema. The top-level
 * document holds the data resource, optional included resources, jsonapi info, links and meta. The
 * nested resource object holds the client attributes, its ID, links, meta, relationships and a
 * fixed type.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.apipolicyservice.infrastructure.transfer.response.ApiPolicyServiceTechClientData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * The suppression covers the public fields, which no Java code in this class reads.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class ApiPolicyServiceTechClientDataResourceDocument {
    /**
     * Pre-created so callers can set attributes and id on it directly; the other top-level fields
     * stay null until they are assigned.
     */
    @io.swagger.v3.oas.annotations.media.Schema(description ="An included resource to which the primary data refers.")
    public ApiPolicyServiceTechClientDataResourceObject data = new ApiPolicyServiceTechClientDataResourceObject();
    /**
     * Items are typed as Object and refer to a shared schema, so any resource kind may appear;
     * uniqueItems only declares uniqueness in the schema, since a List accepts repeated entries.
     */
    @io.swagger.v3.oas.annotations.media.ArraySchema(uniqueItems = true, arraySchema = @io.swagger.v3.oas.annotations.media.Schema(description ="To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
    public List<Object> included;
     @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
     @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
     @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    
    public static class ApiPolicyServiceTechClientDataResourceObject {
         @io.swagger.v3.oas.annotations.media.Schema(description = "Attributes of this resource.")
         public ApiPolicyServiceTechClientData attributes;
         /**
          * Required in the schema but given no default, so it stays null until a caller assigns
          * it.
          */
         @io.swagger.v3.oas.annotations.media.Schema(description ="ID of the resolved technical client", requiredMode = io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
        public String id;
         @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
         @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
         @io.swagger.v3.oas.annotations.media.Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        /**
         * Defaults to the only enum constant, so every new resource object already carries the
         * required type value.
         */
        @io.swagger.v3.oas.annotations.media.Schema(description ="Identifies the type of this resource; type and id together make a resource unique.", requiredMode = io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED)
        public ApiPolicyServiceTechClientDataTypeEnum type = ApiPolicyServiceTechClientDataTypeEnum.TYPE;
    }
}
