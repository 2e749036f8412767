/*
 * Holds a JSON:API collection document whose primary data is a list of maintenance-message
 * resources. Unlike the single-resource documents, data starts null, so the caller must assign a
 * list before adding entries. Each element is a MaintenanceMessageDataResourceObject that carries
 * the id, the preset type and the MaintenanceMessageData attributes. The nested class is a
 * distinct type from the same-named class in MaintenanceMessageDataResourceDocument, so instances
 * cannot be passed between the two.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.MaintenanceMessageData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Suppresses SpotBugs' unread-public-field warning for the fields below.
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class MaintenanceMessageDataCollectionDocument {
  /**
   * Null until assigned, so adding to it directly throws a NullPointerException; the caller must
   * first assign a list. An empty list is a separate state from null, with zero resources.
   */
  public List<MaintenanceMessageDataResourceObject> data;
  /**
   * Optional related resources; left null unless the caller sets them.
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
   * Document-level meta is a DocumentMetadata; each element's meta is a Metadata.
   */
  @Schema(ref = "json-api.yaml#/components/schemas/Meta"
  )
  public DocumentMetadata meta;

  /**
   * The class-level schema describes each element of data; every element gets its own preset type,
   * and its id and attributes start null.
   */
  @Schema(description = "A collection of included resources to which the primary data refers."

  )
  public static class MaintenanceMessageDataResourceObject {
    @Schema(description = "Identifies the instance of this resource; type and id together make a resource unique.\nWhile the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\na resource."

      ,
      requiredMode = Schema.RequiredMode.REQUIRED)
    public String id;
    /**
     * Each new element already carries MaintenanceMessageDataTypeEnum.TYPE, so callers building
     * the list need only set id and attributes.
     */
    @Schema(description = "Identifies the type of this resource; type and id together make a resource unique."

      ,
      requiredMode = Schema.RequiredMode.REQUIRED)
    public MaintenanceMessageDataTypeEnum type = MaintenanceMessageDataTypeEnum.TYPE;
    @Schema(description = "Attributes of this resource."

    )
    public MaintenanceMessageData attributes;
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
