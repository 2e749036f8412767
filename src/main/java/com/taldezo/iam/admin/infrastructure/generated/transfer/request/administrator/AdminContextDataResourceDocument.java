/*
 * Defines a JSON:API-style request document whose primary data is one administrator context-data
 * resource, held in public mutable fields. The fields carry annotations for OpenAPI schema
 * generation. The outer document holds that resource plus optional links, included, jsonapi and
 * meta members. The nested resource object holds type, id, attributes, relationships, links and
 * meta. The shared members point their schemas at json-api.yaml.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.administrator;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.request.administrator.AdminContextData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

// checkstyle-ignore VisibilityModifierCheck
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class AdminContextDataResourceDocument
{
  /**
   * Created up front so callers can assign data.id and data.attributes directly; the other
   * document-level fields start as null.
   */
  @Schema(description = "An included resource to which the primary data refers.")
  /* Group: data head */
  public AdminContextDataResourceObject data = new AdminContextDataResourceObject();

  /* Group: links */
  @Schema(ref = "json-api.yaml#/components/schemas/Links")
  public Links links;

  /* Group: included */
  @ArraySchema(uniqueItems = true, arraySchema = @Schema(
          description = "To reduce the number of HTTP requests, servers **MAY** allow responses "
                  + "that include related resources along with the requested primary resources. "
                  + "Such responses are called \"compound documents\"."),
          schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
  public List<Object> included;

  /* Group: metadata */
  @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
  public JsonApi jsonapi;
  @Schema(ref = "json-api.yaml#/components/schemas/Meta")
  public DocumentMetadata meta;

  /**
   * Static nested class, so it can be built without an outer document; because its type is preset,
   * callers mostly fill in id and attributes.
   */
  public static class AdminContextDataResourceObject
  {
    /**
     * Defaults to the enum's single constant, whose toString gives "administrator.context-data",
     * so a new object already carries the required type.
     */
    @Schema(description = "Identifies the type of this resource; "
            + "type and id together make a resource unique.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public AdminContextDataTypeEnum type = AdminContextDataTypeEnum.TYPE;

    @Schema(description = """
                    Identifies the instance of this resource; \
                    type and id together make a resource unique.
                    While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create
                    a resource.\
                    """,
        requiredMode = Schema.RequiredMode.REQUIRED)
    public String id;

    @Schema(description = "Attributes of this resource.")
    public AdminContextData attributes;

    @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
    public Relationships relationships;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public Metadata meta;
  }
}
