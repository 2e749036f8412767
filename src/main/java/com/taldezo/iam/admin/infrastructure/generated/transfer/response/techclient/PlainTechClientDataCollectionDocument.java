/*
 * Describes the response body for a list of tech clients in JSON:API form, with Swagger
 * annotations for the OpenAPI description. The top-level data lists nested resource objects. Each
 * holds an id, PlainTechClientData attributes and a type fixed to the tech client type.
 * Document-level links, meta, jsonapi and included members are optional and stay null unless set.
 * Nothing here computes anything; callers populate the public fields and hand the object to
 * serialization.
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
 * Fields are written by callers and never read in Java code here, hence the suppressed SpotBugs
 * unread-field warning.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class PlainTechClientDataCollectionDocument {

    /**
     * Left null by default, unlike the single-resource variant whose data is created eagerly;
     * assign an empty list to report no tech clients.
     */
    public List<PlainTechClientDataResourceObject> data;
    /**
     * Element type is Object, so mixed resource types can be included. uniqueItems is a schema
     * hint only and is not enforced on the list.
     */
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

    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class PlainTechClientDataResourceObject {

        @Schema(description = "Attributes of this resource.")
        public PlainTechClientData attributes;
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
         * Initialised to the only enum constant for every instance, so all tech client resource
         * objects share the same type value.
         */
        @Schema(requiredMode = REQUIRED, description = "Identifies the type of this resource; type and id together " +
                "make a resource unique.")
        public PlainTechClientDataTypeEnum type = PlainTechClientDataTypeEnum.TYPE;
    }
}
