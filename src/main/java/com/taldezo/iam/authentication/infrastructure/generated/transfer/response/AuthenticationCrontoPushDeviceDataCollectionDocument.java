/*
 * Models a JSON:API collection response document whose primary data is a list of resource objects,
 * each with AuthenticationCrontoPushDeviceData attributes. Unlike the single-resource documents,
 * data starts out null, so a caller must assign a list, and an empty list and a null field are
 * distinct states. Each nested resource object gets its type preset to the enum constant, while
 * id, attributes and the links, meta and relationships members start null.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationCrontoPushDeviceData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class AuthenticationCrontoPushDeviceDataCollectionDocument {
    /**
     * Not annotated, so its schema is derived from the declared list type and its element class.
     */
    public List<AuthenticationCrontoPushDeviceDataResourceObject> data;

    /**
     * Documented as a set of unique items, but a List allows duplicates, so uniqueness depends on
     * whoever fills it; elements are untyped Object, and each is described by the externally
     * referenced base schema.
     */
    @ArraySchema(schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"), uniqueItems = true,
            arraySchema =
                    @Schema(
                            description =
                                    "To reduce the number of HTTP requests, servers **MAY** allow responses that include " +
                                            "related resources along with the requested primary resources. Such responses " +
                                            "are called \"compound documents\"."))
    public List<Object> included;

    @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
    public JsonApi jsonapi;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public DocumentMetadata meta;

    @Schema(description = "A collection of included resources to which the primary data refers.")
    public static class AuthenticationCrontoPushDeviceDataResourceObject {
        @Schema(description = "Attributes of this resource.")
        public AuthenticationCrontoPushDeviceData attributes;

        /**
         * Required in the schema only; nothing in the class sets or checks it, so an unset id
         * remains null.
         */
        @Schema(
                description = "The temporary id of this Cronto push device. To be used in the follow-up call to select " +
                        "a device.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public String id;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        public AuthenticationCrontoPushDeviceDataTypeEnum type =
                AuthenticationCrontoPushDeviceDataTypeEnum.TYPE;
    }
}
