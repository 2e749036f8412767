/*
 * Called by TagWafTimeout to start a tag name's timeout with its optional lifetime and idle
 * lengths.
 */
package com.taldezo.iam.flow.domain.model.tag;

import com.taldezo.iam.flow.api.domain.model.tag.TagName;

import java.util.Optional;

public interface WafTagTimeoutStarter {

  void start(TagName tagName, Optional<TagLifetimeLength> lifetime, Optional<TagIdleTimeoutLength> idleTimeout);
}
