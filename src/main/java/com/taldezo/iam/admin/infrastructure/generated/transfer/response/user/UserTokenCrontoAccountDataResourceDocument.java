/*
 * Models a JSON:API response document whose primary data is one resource carrying
 * UserTokenCrontoAccountData attributes, with optional included resources, version object, links
 * and meta. Creating the document also creates its data object, which presets its type, so callers
 * supply only attributes and id. There are no methods. The Schema annotations only define how the
 * OpenAPI description shows these fields, referencing shared components in json-api.yaml.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserTokenCrontoAccountData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class UserTokenCrontoAccountDataResourceDocument {

  /**
   * Never null on a new document, so callers assign data.attributes and data.id directly.
   */
  @Schema(description = "An included resource to which the primary data refers.")
  public UserTokenCrontoAccountDataResourceObject data =
      new UserTokenCrontoAccountDataResourceObject();

  /**
   * Starts null and is created nowhere here. The uniqueItems rule is only declared in the schema;
   * the List itself accepts duplicates.
   */
  @ArraySchema(
      uniqueItems = true,
      arraySchema =
          @Schema(
              description =
                  "To reduce the number of HTTP requests, servers **MAY** allow"
                      + " responses that include related resources along with the requested primary"
                      + " resources. Such responses are called \"compound documents\"."),
      schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
  public List<Object> included;

  @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
  public JsonApi jsonapi;

  @Schema(ref = "json-api.yaml#/components/schemas/Links")
  public Links links;

  /**
   * Top-level meta is typed DocumentMetadata, distinct from the Metadata type used on the resource
   * object.
   */
  @Schema(ref = "json-api.yaml#/components/schemas/Meta")
  public DocumentMetadata meta;

  public static class UserTokenCrontoAccountDataResourceObject {

    @Schema(description = "Attributes of this resource.")
    public UserTokenCrontoAccountData attributes;

    /**
     * Has no default and stays null until a caller sets it. REQUIRED only marks it in the
     * documentation.
     */
    @Schema(
        description =
            "Identifies the instance of this resource; type and id together make a resource unique."
                + "\nWhile the server always returns a valid ID value, it MAY accept a"
                + " client-generated ID in a request to create"
                + "\na resource.",
        requiredMode = REQUIRED)
    public String id;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public Metadata meta;

    @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
    public Relationships relationships;

    /**
     * Preset to the enum's sole constant, so every new resource object starts with its type filled
     * in.
     */
    @Schema(
        description =
            "Identifies the type of this resource; type and id together make a resource unique.",
        requiredMode = REQUIRED)
    public UserTokenCrontoAccountDataTypeEnum type = UserTokenCrontoAccountDataTypeEnum.TYPE;
  }
}
