package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Generic token with free-form attributes. In JSON they appear as top-level properties, not nested
 * under a "values" key.
 */
@Data
@JsonTypeName(GenericTokenData.GENERIC_TOKEN_TYPE)
@Schema(ref = "#/components/schemas/GenericTokenDataOverride")
public class GenericTokenData {

  public static final String GENERIC_TOKEN_TYPE = "user.token.generic";

  /*
   * All the token data as key/value pairs. They are serialized as top-level properties through the any-getter
   * and any-setter; the schema refers to an override definition for them.
   */
  private Map<String, Object> values = new HashMap<>();

  /**
   * Creates the data object for a generic token.
   *
   * @param values all attributes of the generic token to show to the user
   * @return the data object
   */
  public static GenericTokenData genericTokenData(Map<String, Object> values) {
    // Copies entries one by one through addValue, so later changes to the argument map don't reach
    // the result. A null map throws.
    var genericTokenData = new GenericTokenData();
    values.forEach(genericTokenData::addValue);
    return genericTokenData;
  }

  /**
   * Each map entry becomes a top-level JSON property. The live map is returned, so changes made by
   * callers show up in the output.
   */
  @JsonAnyGetter
  public Map<String, Object> getValues() {
    return values;
  }

  @JsonAnySetter
  public void addValue(String key, Object value) {
    // On deserialization, every property without its own field lands here; a repeated key replaces
    // the earlier value.
    values.put(key, value);
  }
}
