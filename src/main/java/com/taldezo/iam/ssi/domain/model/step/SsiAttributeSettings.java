package com.taldezo.iam.ssi.domain.model.step;

/**
 * Settings for an attribute that should be used to verify identity on login.
 *
 * @param name         the name of the attribute
 * @param providerKey  the key of the attribute expected to be provided by the wallet
 */
public record SsiAttributeSettings(
  String name,
  String providerKey
) {
}
