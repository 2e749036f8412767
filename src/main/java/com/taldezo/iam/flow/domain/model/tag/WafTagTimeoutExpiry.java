/*
 * Tells TagWafTimeout whether a tag name's timeout has expired.
 */
package com.taldezo.iam.flow.domain.model.tag;

import com.taldezo.iam.flow.api.domain.model.tag.TagName;

public interface WafTagTimeoutExpiry {

  boolean isExpired(TagName tagName);
}
