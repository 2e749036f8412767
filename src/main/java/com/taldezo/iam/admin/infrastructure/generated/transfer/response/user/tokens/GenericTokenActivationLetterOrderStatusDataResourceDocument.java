package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.GenericTokenActivationLetterOrderStatusData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The public fields are never read within this class, so SpotBugs would flag them as unread; the
 * suppression covers that.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class GenericTokenActivationLetterOrderStatusDataResourceDocument {

  /** An included resource to which the primary data refers. */
  @Schema(description = "An included resource to which the primary data refers.")
  public GenericTokenActivationLetterOrderStatusDataResourceObject data =
      new GenericTokenActivationLetterOrderStatusDataResourceObject();

  /**
   * The uniqueItems and ResourceObjectBase settings describe the schema only. The list itself is
   * typed Object and accepts any resource object.
   */
  @ArraySchema(
      uniqueItems = true,
      arraySchema =
          @Schema(
              description =
                  "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
      schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
  public List<Object> included;

  /**
   * The JSON:API object schema is taken from the shared json-api.yaml instead of being described
   * inline.
   */
  @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
  public JsonApi jsonapi;

  @Schema(ref = "json-api.yaml#/components/schemas/Links")
  public Links links;

  /**
   * The document carries its own meta as DocumentMetadata, separate from the Metadata held by the
   * resource object.
   */
  @Schema(ref = "json-api.yaml#/components/schemas/Meta")
  public DocumentMetadata meta;

  /**
   * This is the single-resource wrapper. The data field above is created eagerly, so attributes
   * and id can be set on it directly, and type already defaults to TYPE.
   */
  public static class GenericTokenActivationLetterOrderStatusDataResourceObject {

    /** Attributes of this resource. */
    @Schema(description = "Attributes of this resource.")
    public GenericTokenActivationLetterOrderStatusData attributes;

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
    public GenericTokenActivationLetterOrderStatusDataTypeEnum type =
        GenericTokenActivationLetterOrderStatusDataTypeEnum.TYPE;
  }
}
