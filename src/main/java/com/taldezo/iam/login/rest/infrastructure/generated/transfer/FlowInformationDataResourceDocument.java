/*
 * A JSON:API single-resource document for flow information, written as public fields with OpenAPI
 * schema annotations that describe each part of the payload. The data field starts out as a
 * resource object whose type is already TYPE, so callers mostly fill in attributes and id. The
 * included, jsonapi, links and meta fields stay null unless set. Several schemas point by
 * reference to components in json-api.yaml instead of being described inline.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.login.rest.infrastructure.transfer.FlowInformationData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs unread-public-field pattern, since this class's own code never reads its
 * public fields.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class FlowInformationDataResourceDocument {

    @Schema(description = "An included resource to which the primary data refers.")
    public FlowInformationDataResourceObject data = new FlowInformationDataResourceObject();
    
    /**
     * uniqueItems only documents the schema; nothing in this class stops the list from holding
     * duplicates.
     */
    @ArraySchema(
        uniqueItems = true,
        arraySchema = @Schema(
            description = "To reduce the number of HTTP requests, servers **MAY** allow " +
                    "responses that include related resources along with the requested " +
                    "primary resources. Such responses are called \"compound documents\"."
        ),
        schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase")
    )
    public List<Object> included;
    
    /**
     * The schema for this field is taken by reference from the Jsonapi component of json-api.yaml.
     */
    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    /**
     * The primary resource: attributes carry the flow information, and type plus id identify it.
     */
    public static class FlowInformationDataResourceObject {
        
        @Schema(description = "Attributes of this resource.")
        public FlowInformationData attributes;
        
        @Schema(
            description = "Identifies the instance of this resource; type and id together make a " +
                "resource unique.\n" +
                "While the server always returns a valid ID value, it MAY accept a client-generated " +
                "ID in a request to create\na resource.",
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        public String id;
        
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        
        @Schema(
            description = "Identifies the type of this resource; type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        public FlowInformationDataTypeEnum type = FlowInformationDataTypeEnum.TYPE;

    }
}
