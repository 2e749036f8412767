/*
 * JSON:API top-level document whose primary data is one device-token resource, with the usual
 * optional included, jsonapi, links and meta members. Creating a document also creates its data
 * object, and that object's type is already set to the single device-token type. The caller then
 * only has to fill in id and attributes, plus any links, meta or relationships. The Schema
 * annotations describe each member for the OpenAPI contract.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyDeviceTokenData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Silences the SpotBugs warning about public fields that nothing in this code reads; the fields
 * are only assigned here and are meant to be read elsewhere.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class MyDeviceTokenDataResourceDocument {

    @Schema(
        description = """
            An included resource to which the primary data refers."""
    )
    public MyDeviceTokenDataResourceObject data;

    /**
     * One resource object that fills the document's data member; type and id together identify it.
     */
    public static class MyDeviceTokenDataResourceObject {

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
    public MyDeviceTokenDataTypeEnum type;
    /**
     * Unlike type, the id gets no preset value and stays null until the caller assigns it, even
     * though the schema marks it required.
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
    public MyDeviceTokenData attributes;
    @Schema(
        ref = "json-api.yaml#/components/schemas/Relationships"
    )
    public Relationships relationships;

        {
            // Runs on every construction, so type is never null unless a caller later overwrites
            // it; TYPE is the enum's only constant.
            this.type = MyDeviceTokenDataTypeEnum.TYPE;
        }
    }

    {
        // Runs on every construction of the document, so data is never null at first and callers
        // can write document.data.id directly; the nested initializer has already set data.type by
        // then.
        this.data = new MyDeviceTokenDataResourceObject();
    }

    /**
     * Stays null unless assigned; uniqueItems is only a schema hint, because a List does not
     * reject duplicates on its own.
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
