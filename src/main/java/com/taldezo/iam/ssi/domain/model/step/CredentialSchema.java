package com.taldezo.iam.ssi.domain.model.step;

/**
 * A credential schema.
 *
 * @param name the schema name
 */
public record CredentialSchema(
  String name
) {
}
