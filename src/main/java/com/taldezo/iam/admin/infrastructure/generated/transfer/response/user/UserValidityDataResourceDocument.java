/*
 * Models a JSON:API response document whose primary data is one validity resource carrying
 * UserValidityData attributes, plus optional included resources, version object, links and meta.
 * The document creates its data object eagerly, and that object presets its type, so only
 * attributes and id are left to the caller. There are no methods. The Schema annotations only
 * describe the shape for the OpenAPI description, pointing shared parts at json-api.yaml
 * components.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserValidityData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class UserValidityDataResourceDocument {

  /**
   * Never null on a new document, so fields of data can be written without creating it first.
   */
  @Schema(description = "An included resource to which the primary data refers.")
  public UserValidityDataResourceObject data = new UserValidityDataResourceObject();

  /**
   * Starts null. The List accepts duplicates even though the schema declares unique items, so
   * whoever fills it keeps items distinct.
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

  public static class UserValidityDataResourceObject {

    @Schema(description = "Attributes of this resource.")
    public UserValidityData attributes;

    /**
     * Stays null until a caller assigns it; REQUIRED is only documented here, not enforced.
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
     * Preset to the single constant, so type and the assigned id together identify the resource.
     */
    @Schema(
        description =
            "Identifies the type of this resource; type and id together make a resource unique.",
        requiredMode = REQUIRED)
    public UserValidityDataTypeEnum type = UserValidityDataTypeEnum.TYPE;
  }
}
