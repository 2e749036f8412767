package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.HotpActivationLetterOrderData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The public fields are only assigned from outside this class; SpotBugs would report them as
 * unread, hence the suppression.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class HotpActivationLetterOrderDataResourceDocument {

  /** An included resource to which the primary data refers. */
  @Schema(description = "An included resource to which the primary data refers.")
  public HotpActivationLetterOrderDataResourceObject data =
      new HotpActivationLetterOrderDataResourceObject();

  /**
   * uniqueItems and the ResourceObjectBase reference appear in the schema only, while the list
   * accepts any Object.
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
   * Points to the shared JSON:API object schema in json-api.yaml instead of an inline definition.
   */
  @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
  public JsonApi jsonapi;

  @Schema(ref = "json-api.yaml#/components/schemas/Links")
  public Links links;

  /**
   * The document's meta is typed DocumentMetadata, separate from the Metadata on the nested
   * resource.
   */
  @Schema(ref = "json-api.yaml#/components/schemas/Meta")
  public DocumentMetadata meta;

  /**
   * The data field is pre-created with one instance of this class, so callers can fill it in
   * directly. Its type field already defaults to TYPE.
   */
  public static class HotpActivationLetterOrderDataResourceObject {

    /** Attributes of this resource. */
    @Schema(description = "Attributes of this resource.")
    public HotpActivationLetterOrderData attributes;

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
    public HotpActivationLetterOrderDataTypeEnum type = HotpActivationLetterOrderDataTypeEnum.TYPE;
  }
}
