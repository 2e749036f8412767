/*
 * Models a JSON:API response document whose primary data is one role resource carrying
 * UserRoleData attributes, alongside optional included resources, version object, links and meta.
 * The document creates its data object up front, and that object presets its own type, so a caller
 * only has to fill in attributes and id. There are no methods. The Schema annotations only shape
 * the generated OpenAPI description and point shared parts at components in json-api.yaml.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserRoleData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class UserRoleDataResourceDocument {

  /**
   * Never null on a new document, so data.attributes and data.id can be assigned at once.
   */
  @Schema(description = "An included resource to which the primary data refers.")
  public UserRoleDataResourceObject data = new UserRoleDataResourceObject();

  /**
   * Starts null and is created nowhere here. Uniqueness is declared only in the schema; the List
   * accepts duplicates, so whoever fills it keeps items distinct.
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

  @Schema(ref = "json-api.yaml#/components/schemas/Meta")
  public DocumentMetadata meta;

  public static class UserRoleDataResourceObject {

    @Schema(description = "Attributes of this resource.")
    public UserRoleData attributes;

    /**
     * Holds the role name as the identifier. REQUIRED only marks it in the documentation; nothing
     * here sets or checks it.
     */
    @Schema(description = "The role name.", requiredMode = REQUIRED)
    public String id;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public Metadata meta;

    @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
    public Relationships relationships;

    /**
     * Preset to the enum's only constant, so a new resource object already names its type.
     */
    @Schema(
        description =
            "Identifies the type of this resource; type and id together make a resource unique.",
        requiredMode = REQUIRED)
    public UserRoleDataTypeEnum type = UserRoleDataTypeEnum.TYPE;
  }
}
