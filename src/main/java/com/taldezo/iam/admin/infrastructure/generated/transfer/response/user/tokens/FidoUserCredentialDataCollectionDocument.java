/*
 * Holds a JSON:API response that lists FIDO user credentials: a list of resource objects plus
 * optional compound-document, version, link and meta members, all as public fields with no logic.
 * Each resource object carries its credential attributes, a required id and a type that defaults
 * to the single FidoUserCredentialDataTypeEnum constant, whose toString yields
 * "user.token.fido.credential". The Swagger annotations only shape the generated API schema,
 * mostly by referring to shared json-api.yaml components.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.FidoUserCredentialData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The fields are public and never read within this code, which the analyzer would otherwise
 * report.
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class FidoUserCredentialDataCollectionDocument {

  /**
   * This has no initializer, so it stays null until assigned; an empty collection must be set
   * explicitly.
   */
  public List<FidoUserCredentialDataResourceObject> data;

  /**
   * Items are typed as Object because included resources may be of any kind; uniqueItems only
   * documents the schema, since a List does not reject duplicates.
   */
  @ArraySchema(
      uniqueItems = true,
      arraySchema =
          @Schema(
              description =
                  "To reduce the number of HTTP requests, servers **MAY** allow responses that include related resources along with the requested primary resources. Such responses are called \"compound documents\"."),
      schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"))
  public List<Object> included;

  @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
  public JsonApi jsonapi;

  @Schema(ref = "json-api.yaml#/components/schemas/Links")
  public Links links;

  /**
   * Document-level meta uses DocumentMetadata, while each resource object's meta uses Metadata.
   */
  @Schema(ref = "json-api.yaml#/components/schemas/Meta")
  public DocumentMetadata meta;

  /** A collection of included resources to which the primary data refers. */
  @Schema(description = "A collection of included resources to which the primary data refers.")
  public static class FidoUserCredentialDataResourceObject {

    /** Attributes of this resource. */
    @Schema(description = "Attributes of this resource.")
    public FidoUserCredentialData attributes;

    /** The FIDO Credential ID */
    @Schema(description = "The FIDO Credential ID", requiredMode = Schema.RequiredMode.REQUIRED)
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
    public FidoUserCredentialDataTypeEnum type = FidoUserCredentialDataTypeEnum.TYPE;
  }
}
