/*
 * JSON:API single-resource document for an Airlock 2FA mobile-only challenge. The primary data is
 * a nested resource object that is created eagerly, so callers can fill its attributes and id
 * without creating it first. The document also has the standard included, jsonapi, links and meta
 * members. The nested object's type starts as the mobile-only challenge type constant, which
 * identifies the resource together with its id.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceAirlock2FAMobileOnlyChallengeData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The public fields are written for serialization but never read in Java, so the unread-field
 * warnings are suppressed.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
@SuppressWarnings("UnusedVariable")
public class PublicSelfServiceAirlock2FAMobileOnlyChallengeDataResourceDocument {

  /**
   * Pre-created, so data is non-null on a new document and the caller only sets its fields.
   */
  @Schema(description = "An included resource to which the primary data refers.")
  public PublicSelfServiceAirlock2FAMobileOnlyChallengeDataResourceObject data =
      new PublicSelfServiceAirlock2FAMobileOnlyChallengeDataResourceObject();

  /**
   * Optional related resources for compound documents, typed as Object against the shared
   * ResourceObjectBase schema.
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
   * The primary resource: challenge attributes plus the JSON:API identity, links, meta and
   * relationships members.
   */
  public static class PublicSelfServiceAirlock2FAMobileOnlyChallengeDataResourceObject {
    @Schema(description = "Attributes of this resource.")
    public PublicSelfServiceAirlock2FAMobileOnlyChallengeData attributes;

    /**
     * Required in the schema; together with type it makes the resource unique.
     */
    @Schema(
        description =
            "Identifies the instance of this resource; type and id together make a resource"
                + " unique.\n"
                + "While the server always returns a valid ID value, it MAY accept a client-generated"
                + " ID in a request to create\n"
                + "a resource.",
        requiredMode = Schema.RequiredMode.REQUIRED)
    public String id;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links links;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public Metadata meta;

    @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
    public Relationships relationships;

    /**
     * Initialized to the mobile-only challenge constant, so a fresh object already carries the
     * right type.
     */
    @Schema(
        description =
            "Identifies the type of this resource; type and id together make a resource unique.",
        requiredMode = Schema.RequiredMode.REQUIRED)
    public PublicSelfServiceAirlock2FAMobileOnlyChallengeDataTypeEnum type =
        PublicSelfServiceAirlock2FAMobileOnlyChallengeDataTypeEnum.TYPE;
  }
}
