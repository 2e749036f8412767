/*
 * Holds the outcome of resolving a tech client as one of two optionals, an error or a client view.
 * Each constructor fills one and leaves the other empty, so callers test which is present.
 */
package com.taldezo.iam.apipolicyservice.domain.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

public class ResolveTechClientResult {

  private Optional<ResolveTechClientError> error;
  private Optional<ApiPolicyServiceTechClientView> techClient;

  /**
   * Optional.of throws NullPointerException on null, so a result can never hold two empty
   * optionals.
   */
  public ResolveTechClientResult(ResolveTechClientError error) {
    this.error = Optional.of(error);
    this.techClient = Optional.empty();
  }

  public ResolveTechClientResult(ApiPolicyServiceTechClientView techClient) {
    this.techClient = Optional.of(techClient);
    this.error = Optional.empty();
  }

  @SuppressFBWarnings(justification = "generated code")
  public Optional<ResolveTechClientError> getError() {
    return error;
  }

  @SuppressFBWarnings(justification = "generated code")
  public Optional<ApiPolicyServiceTechClientView> getTechClient() {
    return techClient;
  }
}
