/*
 * Models a JSON:API top-level response document whose primary data is a single technical client
 * registration flow result, as public fields for serialization and OpenAPI schema generation. The
 * shared parts (jsonapi, meta, links, included and the resource's relationships) point by ref into
 * json-api.yaml so that the spec reuses the common definitions. Only data and its attributes are
 * typed here. A new document already holds a resource object with its type preset, so a caller
 * mainly fills id and attributes.
 */
package com.taldezo.iam.techclientreg.api.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.techclientreg.api.infrastructure.transfer.response.TechClientRegFlowResultData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs check for public fields that are written but never read in Java code,
 * since every field here is public.
 */
@SuppressFBWarnings({"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
public class TechClientRegFlowResultDataResourceDocument {

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    // Elements are typed as Object because each may be any resource object base, and uniqueItems
    // declares that no resource appears twice.
    @ArraySchema(
            arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
            schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"),
            uniqueItems = true)
    public List<Object> included;

    // Created eagerly, so a caller can set data.id and data.attributes without a null check.
    @Schema(description = "An included resource to which the primary data refers.")
    public TechClientRegFlowResultDataResourceObject data = new TechClientRegFlowResultDataResourceObject();

    // A single JSON:API resource object: type and id together identify it, and attributes carry
    // the flow result.
    public static class TechClientRegFlowResultDataResourceObject {

        /**
         * Preset to TYPE, so the required type is filled even when only id and attributes are
         * assigned.
         */
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Identifies the type of this resource; type and id together make a resource unique.")
        public TechClientRegFlowResultDataTypeEnum type = TechClientRegFlowResultDataTypeEnum.TYPE;

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Technical client registration session identifier")
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(description = "Attributes of this resource.")
        public TechClientRegFlowResultData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
    }
}
