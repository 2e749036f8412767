package com.taldezo.iam.ssi.domain.model;

/**
 * The identifier for a connection.
 *
 * @param id the connection id
 */
public record ConnectionId(
  String id
) {
}
