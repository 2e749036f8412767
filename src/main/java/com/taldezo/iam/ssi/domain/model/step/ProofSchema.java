package com.taldezo.iam.ssi.domain.model.step;

/**
 * A proof schema.
 *
 * @param name the schema name
 */
public record ProofSchema(
  String name
) {
}
