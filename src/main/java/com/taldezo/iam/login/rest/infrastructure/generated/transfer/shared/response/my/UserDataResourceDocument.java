/*
 * JSON:API top-level document whose primary data is the authenticated user's own resource, with
 * optional included, jsonapi, links and meta members. Constructing the document also constructs
 * its data object, whose type is preset to the single user type. Here the id field carries the
 * username. The Schema annotations describe each member for the OpenAPI contract.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.UserData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs warning about public fields that are unread in this code.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class UserDataResourceDocument {

    @Schema(
        description = """
            An included resource to which the primary data refers."""
    )
    public UserDataResourceObject data;

    /**
     * The single resource object held in data; type and id together identify it.
     */
    public static class UserDataResourceObject {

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
    public UserDataTypeEnum type;
    /**
     * Holds the username and is not preset, so it is null until the caller assigns it.
     */
    @Schema(
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = """
            The username of the authenticated user."""
    )
    public String id;
    @Schema(
        description = """
            Attributes of this resource."""
    )
    public UserData attributes;
    @Schema(
        ref = "json-api.yaml#/components/schemas/Relationships"
    )
    public Relationships relationships;

        {
            // Runs on every construction, so type starts as the only UserDataTypeEnum constant.
            this.type = UserDataTypeEnum.TYPE;
        }
    }

    {
        // Runs on every construction of the document, so data is never null at first and already
        // carries its type.
        this.data = new UserDataResourceObject();
    }

    /**
     * Null unless assigned; uniqueItems is a schema hint only, since the List accepts duplicates.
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
