package com.taldezo.iam.ssi.domain.model.step;

/**
 * The identifier of a credential schema.
 * 
 * @param id the schema identifier
 */
public record SchemaId(
  String id
) {
}
