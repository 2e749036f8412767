/*
 * Describes how an incoming SAML 2.0 assertion attribute is turned into flow session tags:
 * attributeName picks the attribute and tagMapping converts its values. Unlike the IdP attribute
 * configs, it has no NameFormat and no superclass. Lombok generates a no-argument constructor, an
 * all-arguments constructor and a builder over the two fields. The class is final, so its two
 * getters are all the behaviour it has.
 */
package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.flow.shared.api.application.configuration.tag.TagMappingConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Maps a SAML 2.0 assertion attribute to flow session tags.
 */
@Plugin(displayName = "Tags From SAML 2.0 Assertion Attribute",
		description = "<p>SAML 2.0 Assertion Attribute to Import as Tags.</p>"
				+ "<p>This plugin configures how to import a SAML 2.0 assertion attribute's values as flow tags.</p>"
				+ "<p>When the attribute is present in the assertion, the attribute's values are mapped to tags "
				+ "by the configured mapping. The resulting tags are then added to the user's flow session.<p>"
				+ "<p>When the attribute is not present in the assertion, no tags are added to the flow session.</p>")
@PluginLicenseRestriction(moduleAffiliation = "SamlSp")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class Saml2AttributeNameToTagMappingConfig {
	@StringProperty(description = "Attribute name in assertion.",
			exampleValues = "tags",
			optional = false)
	private String attributeName;
	/**
	 * Stored and returned as the same reference, so the config holds no copy of the mapping.
	 */
	@PluginProperty(description = "The mapping converting the attribute's values to tags.",
			optional = false)
	private TagMappingConfig tagMapping;

	public String getAttributeName() {
		return attributeName;
	}

	public TagMappingConfig getTagMapping() {
		return tagMapping;
	}

}
