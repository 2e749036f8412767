package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.GenericTokenData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The fields are only written by code outside this class, which SpotBugs reports as unread public
 * fields; the warning is suppressed.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class GenericTokenDataCollectionDocument {

  /**
   * Unlike the single-resource documents, this list is not pre-created and stays null until a
   * caller sets it.
   */
  public List<GenericTokenDataResourceObject> data;

  /**
   * The uniqueness and ResourceObjectBase constraints exist only in the schema. Java keeps the
   * elements as plain Object.
   */
  @ArraySchema(
      uniqueItems = true,
      arraySchema =
          @Schema(
              description =
                  "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
      schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
  public List<Object> included;

  @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
  public JsonApi jsonapi;

  @Schema(ref = "json-api.yaml#/components/schemas/Links")
  public Links links;

  /**
   * Document-level meta is typed DocumentMetadata; the per-resource meta below is typed Metadata.
   */
  @Schema(ref = "json-api.yaml#/components/schemas/Meta")
  public DocumentMetadata meta;

  /** A collection of included resources to which the primary data refers. */
  @Schema(description = "A collection of included resources to which the primary data refers.")
  public static class GenericTokenDataResourceObject {

    /** Attributes of this resource. */
    @Schema(description = "Attributes of this resource.")
    public GenericTokenData attributes;

    /**
     * Identifies the instance of this resource; type and id together make a resource unique.
     * While the server always returns a valid ID value, it MAY accept a client-generated ID in a
     * request to create a resource. (*required*)
     */
    @Schema(
        description =
            "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource.",
        requiredMode = Schema.RequiredMode.REQUIRED)
    public String id;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public Metadata meta;

    /**
     * The relationships schema is shared through json-api.yaml and starts null, like links and
     * meta.
     */
    @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
    public Relationships relationships;

    /**
     * Identifies the type of this resource; type and id together make a resource unique.
     * (*required*)
     */
    @Schema(
        description =
            "Identifies the type of this resource; type and id together make a resource unique.",
        requiredMode = Schema.RequiredMode.REQUIRED)
    public GenericTokenDataTypeEnum type = GenericTokenDataTypeEnum.TYPE;
  }
}
