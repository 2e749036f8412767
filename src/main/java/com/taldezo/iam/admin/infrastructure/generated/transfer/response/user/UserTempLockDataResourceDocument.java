/*
 * Models a JSON:API response document whose primary data is one temporary-lock resource carrying
 * UserTempLockData attributes, with optional included resources, version object, links and meta.
 * The document creates its data object eagerly, and that object presets its type, so a caller sets
 * only attributes and id. There are no methods. The Schema annotations only feed the OpenAPI
 * description, with shared parts referenced from json-api.yaml.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserTempLockData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class UserTempLockDataResourceDocument {

  /**
   * Never null on a new document, so attributes and id can be set straight away.
   */
  @Schema(description = "An included resource to which the primary data refers.")
  public UserTempLockDataResourceObject data = new UserTempLockDataResourceObject();

  /**
   * Starts null and is created nowhere here. Distinct items are required only by the schema, not
   * by the List.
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

  public static class UserTempLockDataResourceObject {

    @Schema(description = "Attributes of this resource.")
    public UserTempLockData attributes;

    /**
     * Holds the user ID, so the lock resource is identified by that ID together with its fixed
     * type. Nothing here sets or checks it.
     */
    @Schema(description = "The user ID.", requiredMode = REQUIRED)
    public String id;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public Metadata meta;

    @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
    public Relationships relationships;

    /**
     * Preset to the only constant. The field is public and not final, so callers can still
     * reassign it.
     */
    @Schema(
        description =
            "Identifies the type of this resource; type and id together make a resource unique.",
        requiredMode = REQUIRED)
    public UserTempLockDataTypeEnum type = UserTempLockDataTypeEnum.TYPE;
  }
}
