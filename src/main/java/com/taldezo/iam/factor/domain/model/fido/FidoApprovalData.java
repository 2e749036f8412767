/*
 * Holds a string parameter map serialized to JSON once, at construction; the getter and toString
 * both return that same JSON text.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.misc.json.JsonCoding;

import java.util.Map;

import lombok.Getter;

public class FidoApprovalData {

  @Getter
  private final String approvalDataAsJson;

  public FidoApprovalData(Map<String, String> parameterMap) {
    approvalDataAsJson = JsonCoding.toJson(parameterMap);
  }

  @Override
  public String toString() {
    return approvalDataAsJson;
  }

}
