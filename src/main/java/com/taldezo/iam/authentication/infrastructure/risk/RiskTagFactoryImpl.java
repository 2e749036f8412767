/*
 * Builds risk-tag sets from tag configurations: each TagConfig becomes a RiskTagImpl holding the
 * config's name and the logic PluginConfigToLogic creates for it, and the set is wrapped as
 * matching or mismatching tags. The two methods differ only in the wrapper type they return.
 */
package com.taldezo.iam.authentication.infrastructure.risk;

import com.taldezo.iam.authentication.api.domain.model.risk.RiskTagFactory;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskTag;
import com.taldezo.iam.authentication.domain.model.risk.RiskTagImpl;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class RiskTagFactoryImpl implements RiskTagFactory {

  private final PluginConfigToLogic toLogic;

  @Inject
  public RiskTagFactoryImpl(PluginConfigToLogic toLogic) {
    this.toLogic = toLogic;
  }

  @Override
  public MatchingRiskTags getMatchingRiskTags(List<TagConfig> tagConfigs) {
    // The logic is cast to Tag, so a config whose logic is not a Tag throws ClassCastException,
    // and a null logic makes Optional.of throw; collecting into a Set merges tags that RiskTagImpl
    // considers equal.
    Set<RiskTag> riskTags =
        tagConfigs.stream().map(tagConfig -> new RiskTagImpl(tagConfig.name().name(), Optional.of((Tag) toLogic.getLogic(tagConfig))))
            .collect(Collectors.toSet());
    return new MatchingRiskTags(riskTags);
  }

  @Override
  public MismatchingRiskTags getMismatchingRiskTags(List<TagConfig> tagConfigs) {
    Set<RiskTag> riskTags =
        tagConfigs.stream().map(tagConfig -> new RiskTagImpl(tagConfig.name().name(), Optional.of((Tag) toLogic.getLogic(tagConfig))))
            .collect(Collectors.toSet());
    return new MismatchingRiskTags(riskTags);
  }

}
