/*
 * JSON:API collection document for responses that list dynamic step activation data, with public
 * fields named after the top-level members data, links, included, jsonapi and meta. Each entry of
 * data is a nested resource object carrying the attributes, the target step id and a fixed type.
 * The Swagger annotations only shape the published OpenAPI schema, several by referencing
 * json-api.yaml. The SpotBugs suppression silences reports that these public fields are never read
 * in code.
 */
package com.taldezo.iam.techclientreg.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.techclientreg.infrastructure.transfer.response.TechClientRegDynamicStepActivationData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class TechClientRegDynamicStepActivationDataCollectionDocument {
    public List<TechClientRegDynamicStepActivationDataResourceObject> data;
    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;
    /**
     * The uniqueItems flag lives only in the schema; the Java list neither deduplicates nor checks
     * element types.
     */
    @ArraySchema(arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"), uniqueItems = true)
    public List<Object> included;
    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;


    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class TechClientRegDynamicStepActivationDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public TechClientRegDynamicStepActivationData attributes;
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "The target step ID.")
        public String id;
        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;
        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;
        /**
         * Defaults to the only constant, so a new resource object is typed without further setup;
         * its toString yields technical-client-registration.dynamic-step.
         */
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Identifies the type of this resource; type and id together make a resource unique.")
        public TechClientRegDynamicStepActivationDataTypeEnum type = TechClientRegDynamicStepActivationDataTypeEnum.TYPE;
    }
}
