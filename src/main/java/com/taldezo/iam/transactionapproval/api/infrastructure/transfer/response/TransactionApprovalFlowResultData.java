/*
 * Response data for a transaction approval flow result, given the Jackson type name
 * transaction-approval.session and documented through an override schema.
 */
package com.taldezo.iam.transactionapproval.api.infrastructure.transfer.response;

import com.taldezo.iam.flow.api.infrastructure.transfer.response.FlowResultData;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
@JsonTypeName(TransactionApprovalFlowResultData.TRANSACTION_APPROVAL_SESSION_TYPE)
@Schema(ref = "#/components/schemas/TransactionApprovalFlowResultDataOverride")
public final class TransactionApprovalFlowResultData implements FlowResultData {

  /**
   * Same text that TransactionApprovalFlowResultDataTypeEnum.TYPE returns from toString.
   */
  static final String TRANSACTION_APPROVAL_SESSION_TYPE = "transaction-approval.session";

  @Nullable private String nextStep;

  /**
   * Starts as an empty map, so a newly built instance never holds null here.
   */
  private Map<String, Object> additionalAttributes = new HashMap<>();
}
