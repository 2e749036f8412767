package com.taldezo.iam.flow.shared.api.domain.model.tag;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.shared.api.application.configuration.tag.TagMappingConfig;

import java.util.List;
import java.util.Set;

/**
 * This 1st-level logic can be assigned to a {@link TagMappingConfig} in order to map session tag names provided
 * from front-channel (like "verified_email") to generated {@link Tag}s which might be expected to have different names
 * in the configuration (like "required_verified_email").
 */
@LogicForConfig(TagMappingConfig.class)
public interface TagMapping {

	/**
	 * Takes a list but returns a set, so repeated names, or names that map to the same tag, give a
	 * single tag.
	 */
	Set<Tag> getTags(List<String> sessionTagNames);
}
