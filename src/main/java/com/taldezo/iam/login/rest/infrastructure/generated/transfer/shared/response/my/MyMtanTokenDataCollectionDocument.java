/*
 * JSON:API top-level document whose primary data is a list of mTAN-token resources, with optional
 * included, jsonapi, links and meta members. Unlike the single-resource documents, nothing here is
 * created up front: data starts null, and the caller builds the list. Each resource object built
 * through its no-argument constructor starts with its type already set to the mTAN-token type. The
 * Schema annotations describe each member for the OpenAPI contract.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyMtanTokenData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs warning about public fields that this code never reads.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class MyMtanTokenDataCollectionDocument {

    /**
     * Element type of the data list; each instance carries its own type, id, attributes and
     * optional links, meta and relationships.
     */
    @Schema(
        description = """
            A collection of included resources to which the primary data refers."""
    )
    public static class MyMtanTokenDataResourceObject {

    @Schema(
        ref = "json-api.yaml#/components/schemas/Links"
    )
    public Links links;
    @Schema(
        ref = "json-api.yaml#/components/schemas/Meta"
    )
    public Metadata meta;
    @Schema(
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = """
            Identifies the type of this resource; type and id together make a resource unique."""
    )
    public MyMtanTokenDataTypeEnum type;
    /**
     * Required by the schema but not preset, so it is null until the caller assigns it for each
     * element.
     */
    @Schema(
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = """
            Identifies the instance of this resource; type and id together make a resource unique.
            While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create
            a resource."""
    )
    public String id;
    @Schema(
        description = """
            Attributes of this resource."""
    )
    public MyMtanTokenData attributes;
    @Schema(
        ref = "json-api.yaml#/components/schemas/Relationships"
    )
    public Relationships relationships;

        {
            // Runs whenever an element is constructed, so every new element already carries the
            // single mTAN-token type.
            this.type = MyMtanTokenDataTypeEnum.TYPE;
        }
    }

    /**
     * No initializer and no Schema annotation, so it stays null until assigned; an empty list and
     * a null list are different values for whatever serializes this document.
     */
    public List<MyMtanTokenDataResourceObject> data;

    /**
     * Null unless assigned; the uniqueItems flag only documents the rule and does not stop
     * duplicate entries in the List.
     */
    @ArraySchema(
        arraySchema = @Schema(
            description = """
                To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."""
        ),
        schema = @Schema(
            ref = "json-api.yaml#/components/schemas/ResourceObjectBase"
        ),
        uniqueItems = true
    )
    public List<Object> included;
    @Schema(
        ref = "json-api.yaml#/components/schemas/Jsonapi"
    )
    public JsonApi jsonapi;
    @Schema(
        ref = "json-api.yaml#/components/schemas/Links"
    )
    public Links links;
    @Schema(
        ref = "json-api.yaml#/components/schemas/Meta"
    )
    public DocumentMetadata meta;

}
