/*
 * Models a JSON:API response whose primary data is one SMS delivery status resource, next to
 * optional included resources, the jsonapi object, top-level links and meta. The schema
 * annotations describe the shape for OpenAPI, and the shared members point to json-api.yaml
 * components instead of restating them. Callers fill the public fields directly, starting from the
 * resource object that the constructor creates.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.SmsDeliveryStatusData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs report about public fields that are never read in this codebase; the
 * fields have no accessors, so any reads happen outside this class.
 */
@SuppressFBWarnings({"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
public class SmsDeliveryStatusDataResourceDocument {
    @Schema(description = "An included resource to which the primary data refers.")
    public SmsDeliveryStatusDataResourceObject data;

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

    // Creating data up front lets callers assign data.id and data.attributes without a null check;
    // included, jsonapi, links and meta stay null until they are set.
    public SmsDeliveryStatusDataResourceDocument() {
        this.data = new SmsDeliveryStatusDataResourceObject();
    }

    public static class SmsDeliveryStatusDataResourceObject {
        /**
         * The only enum constant is preset, and its toString returns "sms.status", so no caller
         * has to set the type.
         */
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                description = "Identifies the type of this resource; type and id together make a resource unique.")
        public SmsDeliveryStatusDataTypeEnum type = SmsDeliveryStatusDataTypeEnum.TYPE;

        /**
         * Unlike the other documents, the resource id here is the message id and not a general
         * instance identifier.
         */
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "The message id.")
        public String id;

        @Schema(description = "Attributes of this resource.")
        public SmsDeliveryStatusData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
    }
}
