/*
 * Holds a JSON:API response document with one primary resource that carries RememberMeData
 * attributes. The outer class creates the RememberMeDataResourceObject on construction and leaves
 * the optional included, jsonapi, links and meta fields null. The nested object already holds its
 * type constant; the caller supplies id and attributes. Fields are public and written directly,
 * and the annotations only describe the schema.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.RememberMeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Disables SpotBugs' report for public fields that no analysed code reads.
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class RememberMeDataResourceDocument {
  /**
   * Eagerly created, so setting data.id or data.attributes never hits a null data field on a fresh
   * document.
   */
  @Schema(description = "An included resource to which the primary data refers."

  )
  public RememberMeDataResourceObject data = new RememberMeDataResourceObject();
  /**
   * Left null unless the caller adds related resources; elements are plain Object so that any
   * resource type fits.
   */
  @ArraySchema(arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."), uniqueItems = true, schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase")
  )
  public List<Object> included;
  @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi"
  )
  public JsonApi jsonapi;
  @Schema(ref = "json-api.yaml#/components/schemas/Links"
  )
  public Links links;
  /**
   * Top-level meta is DocumentMetadata; the resource's own meta is Metadata.
   */
  @Schema(ref = "json-api.yaml#/components/schemas/Meta"
  )
  public DocumentMetadata meta;

  /**
   * Only type starts non-null; the required id and the attributes must be filled in by the caller.
   */
  public static class RememberMeDataResourceObject {
    @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource."

      ,
      requiredMode = Schema.RequiredMode.REQUIRED)
    public String id;
    /**
     * Defaults to RememberMeDataTypeEnum.TYPE, whose toString yields "user.token.remember-me".
     */
    @Schema(description = "Identifies the type of this resource; type and id together make a resource unique."

      ,
      requiredMode = Schema.RequiredMode.REQUIRED)
    public RememberMeDataTypeEnum type = RememberMeDataTypeEnum.TYPE;
    @Schema(description = "Attributes of this resource."

    )
    public RememberMeData attributes;
    @Schema(ref = "json-api.yaml#/components/schemas/Relationships"
    )
    public Relationships relationships;
    @Schema(ref = "json-api.yaml#/components/schemas/Links"
    )
    public Links links;
    @Schema(ref = "json-api.yaml#/components/schemas/Meta"
    )
    public Metadata meta;
  }
}
