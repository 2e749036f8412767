/*
 * Names the Procivis REST resources and builds each one's relative path as api/<resource>/v1, with
 * an optional extra segment after the version.
 */
package com.taldezo.iam.ssi.infrastructure.rest;

import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;

/**
 * Represents Procivis api paths.
 */
public enum ProcivisApiPath {

   AUTH("auth"),
   PROOF_SCHEMA("proof-schema"),
   DID("did"),
   PROOF_REQUEST("proof-request"),
   CREDENTIAL_SCHEMA("credential-schema"),
   CREDENTIAL("credential");

   private static final String PROCIVIS_API_BASE_PATH = "api";
   private static final String PROCIVIS_API_VERSION = "v1";

   private final String subPath;

   public URI path() {
      // The version follows the resource name, so CREDENTIAL gives api/credential/v1.
      return IamUriBuilder.fromPath(PROCIVIS_API_BASE_PATH).path(subPath).path(PROCIVIS_API_VERSION).build();
   }

   public URI path(String subSubPath) {
      // For example, PROOF_REQUEST with 'abc' gives api/proof-request/v1/abc.
      return IamUriBuilder.fromPath(PROCIVIS_API_BASE_PATH).path(subPath).path(PROCIVIS_API_VERSION).path(subSubPath).build();
   }

   @SuppressFBWarnings(justification = "generated code")
   ProcivisApiPath(final String subPath) {
      this.subPath = subPath;
   }
}
