/*
 * Sends Remember-Me checks and deletions to two optional backends, a JSP credential persister and
 * a flow token repository. At least one of them must be configured at construction. Each operation
 * skips an absent backend, and a completed deletion ends with one audit log entry.
 */
package com.taldezo.iam.admin.application.service.user.rememberme;

import com.taldezo.iam.admin.domain.model.rememberme.RememberMeTokenAdminRepository;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Arrays;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/** Dispatches Remember-Me management operations to the configured persisters and loggers. */
public final class RememberMeManagementServiceImpl implements RememberMeManagementService {

  private final Optional<RememberMeJspPersisterService> jspTokenPersister;
  private final Optional<RememberMeTokenAdminRepository> flowTokenRepository;
  private final RememberMeAdminLogger logger;

  @Builder
  private RememberMeManagementServiceImpl(
      @NonNull Optional<RememberMeJspPersisterService> jspTokenPersister,
      @NonNull Optional<RememberMeTokenAdminRepository> flowTokenRepository,
      @NonNull RememberMeAdminLogger logger) {

    // Construction fails with IllegalStateException when both optionals are empty, for example
    // when the builder is given Optional.empty() for both.
    ensureAtLeastOnePresent(jspTokenPersister, flowTokenRepository);

    this.jspTokenPersister = jspTokenPersister;
    this.flowTokenRepository = flowTokenRepository;
    this.logger = logger;
  }

  @Override
  public boolean hasAnyRememberMeTokens(UserId iamUserId) {
    // Short-circuits: when the JSP persister reports cookies, the flow repository is not queried.
    return hasJspRememberMeTokens(iamUserId) || hasFlowRememberMeTokens(iamUserId);
  }

  private boolean hasJspRememberMeTokens(UserId iamUserId) {
    // orElseThrow only runs after isPresent returned true, so it cannot throw here.
    return jspTokenPersister.isPresent()
        && jspTokenPersister.orElseThrow().hasRememberMeCookies(iamUserId);
  }

  private boolean hasFlowRememberMeTokens(UserId iamUserId) {
    return flowTokenRepository.isPresent()
        && flowTokenRepository.orElseThrow().hasAnyRememberMeToken(iamUserId);
  }

  @Override
  public void deleteAllRememberMeTokensOf(UserId iamUserId) {
    // The steps run in order, so an exception from the JSP clear skips the flow deletion and the
    // log entry.
    deleteJspRememberMeTokens(iamUserId);
    deleteFlowRememberMeTokens(iamUserId);
    logger.logRememberMeTokensDeleted(iamUserId);
  }

  private void deleteJspRememberMeTokens(UserId iamUserId) {
    jspTokenPersister.ifPresent(p -> p.clearSecretForUser(iamUserId));
  }

  private void deleteFlowRememberMeTokens(UserId iamUserId) {
    flowTokenRepository.ifPresent(r -> r.deleteAllRememberMeTokensOf(iamUserId));
  }

  private static void ensureAtLeastOnePresent(Optional<?>... args) {
    if (Arrays.stream(args).allMatch(Optional::isEmpty)) {
      throw new IllegalStateException("Remember-Me feature is not configured!");
    }
  }
}
