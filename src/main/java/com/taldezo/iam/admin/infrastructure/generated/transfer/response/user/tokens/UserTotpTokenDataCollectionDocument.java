/*
 * Models the JSON:API response document whose primary data is a list of TOTP token resources, one
 * element per token. Each element is a nested resource object with the type, id, attributes and
 * its own meta, links and relationships. The data list has no initializer and stays null until a
 * caller builds the elements and assigns it. The annotations describe each member for the API
 * specification and point shared parts at schemas in json-api.yaml.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;
import ch.ergon.restal.jsonapi.document.JsonApi;
import ch.ergon.restal.jsonapi.document.data.Relationships;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserTotpTokenData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * A document with TOTP tokens (each element in the data array represents one resource).
 */
@SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class  UserTotpTokenDataCollectionDocument 
{
  /**
   * Related resources for a compound document, typed as Object. The schema requires unique items,
   * which the List itself does not check.
   */
  @ArraySchema(arraySchema = @Schema(description = "To reduce the number of HTTP requests, servers **MAY** allow responses " +
                "that include related resources along with the requested primary resources. " +
                "Such responses are called \"compound documents\".") , schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceObjectBase"), uniqueItems = true )
  public List<Object> included;

  /**
   * No initializer and no annotation of its own, so it stays null until a caller assigns the
   * element list.
   */
  public  List<UserTotpTokenDataCollectionDocument.UserTotpTokenDataResourceObject>	data;

  @Schema(ref = "json-api.yaml#/components/schemas/Meta")
  public DocumentMetadata	meta;

  @Schema(ref = "json-api.yaml#/components/schemas/Jsonapi")
  public JsonApi	jsonapi;

  @Schema(ref = "json-api.yaml#/components/schemas/Links")
  public Links	links;

  
  /**
   * The description sits on the element class, so it documents each entry of the data list.
   */
  @Schema(description = "A collection of included resources to which the primary data refers.")
  public static class UserTotpTokenDataResourceObject 
  {
    /**
     * Preset to TYPE, so each element created for the list reports user.token.oath.totp.
     */
    @Schema(description = "Identifies the type of this resource; type and id together make a resource unique.", requiredMode = Schema.RequiredMode.REQUIRED)
    public UserTotpTokenDataTypeEnum type = UserTotpTokenDataTypeEnum.TYPE ;

    @Schema(description = "Attributes of this resource.")
    public  UserTotpTokenData	attributes;

    /**
     * Each element starts with a null id; the schema marks it required, so every element needs one
     * assigned.
     */
    @Schema(  description = "Identifies the instance of this resource; type and id together make a resource unique.\n" +
	        "While the server always returns a valid ID value, it MAY accept a client-generated ID in a request to create\n" +
                "a resource.", requiredMode = Schema.RequiredMode.REQUIRED)
    public  String	id;

    @Schema(ref = "json-api.yaml#/components/schemas/Meta")
    public Metadata	meta;

    @Schema(ref = "json-api.yaml#/components/schemas/Links")
    public Links	links;

    @Schema(ref = "json-api.yaml#/components/schemas/Relationships")
    public Relationships	relationships;

  }

}
