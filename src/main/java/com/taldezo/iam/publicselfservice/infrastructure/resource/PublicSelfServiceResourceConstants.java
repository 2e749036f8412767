/*
 * Holds a shared description string for the resources; construction always throws an
 * AssertionError.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

final class PublicSelfServiceResourceConstants {

  static final String JSON_API_ID_DESCRIPTION = "Public self-service session identifier";

  private PublicSelfServiceResourceConstants() {
    throw new AssertionError();
  }
}
