/*
 * Collects risk tags from every configured risk extractor for one request. The user's login
 * history is loaded once, sized to the largest history any extractor asks for. Each extractor then
 * gets a prefix capped at its own maximum, together with the user id and request attributes. Tags
 * from all extractors are merged into one set.
 */
package com.taldezo.iam.authentication.domain.service.risk;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractor;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractorContext;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskTag;
import com.taldezo.iam.authentication.domain.model.risk.RiskExtractorContextImpl;
import com.taldezo.iam.authentication.domain.model.risk.RiskTags;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistory;
import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistoryEntry;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.common.domain.model.loginhistory.LoginHistoryFilter;
import com.taldezo.iam.common.domain.model.loginhistory.LoginHistoryImpl;
import com.taldezo.iam.common.domain.model.loginhistory.LoginHistoryRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class RiskExtractorServiceImpl implements RiskExtractorService {

  private final Provider<List<RiskExtractor>> riskExtractors;
  private final Provider<LoginHistoryRepository> loginHistoryRepository;

  @Inject
  public RiskExtractorServiceImpl(Provider<List<RiskExtractor>> riskExtractors, Provider<LoginHistoryRepository> loginHistoryRepository) {
    this.riskExtractors = riskExtractors;
    this.loginHistoryRepository = loginHistoryRepository;
  }

  @Override
  public RiskTags extractRiskTags(Optional<UserId> userId, RequestAttributes attributes) {
    // With no extractors, empty tags are returned at once and login history is never queried.
    if (riskExtractors.get().isEmpty()) {
      return new RiskTags();
    }
    List<LoginHistoryEntry> loginHistoryEntries = loadHistoryEntries(userId);
    // A set, so a tag reported by several extractors appears once in the result.
    Set<RiskTag> allRiskTags = new HashSet<>();
    for (RiskExtractor extractor : riskExtractors.get()) {
      LoginHistory loginHistory = getHistoryOfMaxSize(loginHistoryEntries, extractor.getMaxLoginHistoryEntries());
      RiskExtractorContext context = new RiskExtractorContextImpl(userId, loginHistory, attributes);
      allRiskTags.addAll(extractor.extractRiskTags(context));
    }
    return new RiskTags(allRiskTags);
  }

  private List<LoginHistoryEntry> loadHistoryEntries(Optional<UserId> userId) {
    if (userId.isEmpty()) {
      return Collections.emptyList();
    }
    // Loads enough entries for the most demanding extractor. For example, extractors asking for 5
    // and 20 entries cause one query for 20. If all extractors ask for 0, no query is made.
    int numHistoryEntriesToLoad = riskExtractors.get().stream().mapToInt(RiskExtractor::getMaxLoginHistoryEntries).max().orElse(0);
    if (numHistoryEntriesToLoad == 0) {
      return Collections.emptyList();
    }
    return loginHistoryRepository.get().get(new LoginHistoryFilter(userId.get().getValue(), numHistoryEntriesToLoad));
  }

  /**
   * Caps the list at size entries. With 12 loaded entries, an extractor asking for 20 gets all 12,
   * and one asking for 5 gets the first 5 as a subList view.
   */
  private static LoginHistory getHistoryOfMaxSize(List<LoginHistoryEntry> loginHistoryEntries, int size) {
    if (size >= loginHistoryEntries.size()) {
      return new LoginHistoryImpl(loginHistoryEntries);
    } else {
      return new LoginHistoryImpl(loginHistoryEntries.subList(0, size));
    }
  }
}
