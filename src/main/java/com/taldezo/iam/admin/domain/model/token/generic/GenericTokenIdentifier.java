package com.taldezo.iam.admin.domain.model.token.generic;

/**
 * Identifier of a generic token.
 */
public record GenericTokenIdentifier(String id) {

}
