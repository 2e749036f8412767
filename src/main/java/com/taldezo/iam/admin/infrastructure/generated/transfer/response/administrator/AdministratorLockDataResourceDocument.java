/*
 * Models a JSON:API single-resource response for an administrator lock state, with the optional
 * included resources, jsonapi object, top-level links and meta. OpenAPI annotations describe the
 * members and reference json-api.yaml for the shared parts. The constructor creates the resource
 * object with its type preset, and callers then set the administrator id and the lock attributes.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.administrator.AdministratorLockData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Disables the SpotBugs warning for public fields that this code never reads; the class offers no
 * accessors.
 */
@SuppressFBWarnings({"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
public class AdministratorLockDataResourceDocument {
    @Schema(description = "An included resource to which the primary data refers.")
    public AdministratorLockDataResourceObject data;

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

    // Eagerly creating data means callers fill data.id and data.attributes without a null check.
    public AdministratorLockDataResourceDocument() {
        this.data = new AdministratorLockDataResourceObject();
    }

    public static class AdministratorLockDataResourceObject {
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                description = "Identifies the type of this resource; type and id together make a resource unique.")
        public AdministratorLockDataTypeEnum type = AdministratorLockDataTypeEnum.TYPE;

        /**
         * Reuses the administrator's id, yet the pair stays unique, because type
         * "administrator.lock" differs from "administrator": id 42 yields two distinct pairs.
         */
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "The administrator id.")
        public String id;

        @Schema(description = "Attributes of this resource.")
        public AdministratorLockData attributes;

        @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
        public Relationships relationships;

        @Schema(ref = "json-api.yaml#/components/schemas/Links")
        public Links links;

        @Schema(ref = "json-api.yaml#/components/schemas/Meta")
        public Metadata meta;
    }
}
