/*
 * A strategy that decides whether a tag has expired and starts its timeout, bound by annotation to
 * TagTimeoutConfig.
 */
package com.taldezo.iam.flow.api.domain.model.tag;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagTimeoutConfig;

@LogicForConfig(TagTimeoutConfig.class)
public interface TagTimeout {
    boolean isExpired(Tag tag);

    void startTimeout(Tag tag);
}
