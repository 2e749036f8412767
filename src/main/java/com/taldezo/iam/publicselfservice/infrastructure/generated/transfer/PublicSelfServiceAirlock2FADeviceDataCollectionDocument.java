/*
 * JSON:API collection document that carries a list of Airlock 2FA devices, with the standard
 * included, jsonapi, links and meta members. Each list entry is a nested resource object that
 * wraps the device attributes with a temporary id, links, meta, relationships and a fixed type.
 * The Swagger annotations describe the schema, and the public fields are the data that gets
 * serialized.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceAirlock2FADeviceData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The public fields are filled in and serialized but never read by Java code, which is why the
 * unread-field warnings are suppressed.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
@SuppressWarnings("UnusedVariable")
public class PublicSelfServiceAirlock2FADeviceDataCollectionDocument {

  /**
   * Left null until set; unlike the single-resource documents, no default instance is created
   * here.
   */
  public List<PublicSelfServiceAirlock2FADeviceDataResourceObject> data;

  /**
   * Compound-document side resources, typed as Object and described by the shared
   * ResourceObjectBase schema, with unique items.
   */
  @ArraySchema(
      arraySchema =
          @Schema(
              description =
                  "To reduce the number of HTTP requests, servers **MAY** allow responses that"
                      + " include related resources along with the requested primary resources. Such"
                      + " responses are called \"compound documents\"."),
      uniqueItems = true,
      schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
  public List<Object> included;

  @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
  public JsonApi jsonapi;

  @Schema(ref = "json-api.yaml#/components/schemas/Links")
  public Links links;

  @Schema(ref = "json-api.yaml#/components/schemas/Meta")
  public DocumentMetadata meta;

  /**
   * One device entry in the collection. Its type field always starts out as the device type
   * constant.
   */
  @Schema(description = "A collection of included resources to which the primary data refers.")
  public static class PublicSelfServiceAirlock2FADeviceDataResourceObject {
    @Schema(description = "Attributes of this resource.")
    public PublicSelfServiceAirlock2FADeviceData attributes;

    /**
     * Temporary device handle that the client sends back in the follow-up call to choose a device.
     */
    @Schema(
        description =
            "The temporary id of this Airlock 2FA device. To be used in the follow-up call to"
                + " select a device.",
        requiredMode = Schema.RequiredMode.REQUIRED)
    public String id;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public Metadata meta;

    @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
    public Relationships relationships;

    /**
     * Defaults to the single device type constant, whose toString returns the JSON:API type
     * string.
     */
    @Schema(
        description =
            "Identifies the type of this resource; type and id together make a resource unique.",
        requiredMode = Schema.RequiredMode.REQUIRED)
    public PublicSelfServiceAirlock2FADeviceDataTypeEnum type =
        PublicSelfServiceAirlock2FADeviceDataTypeEnum.TYPE;
  }
}
