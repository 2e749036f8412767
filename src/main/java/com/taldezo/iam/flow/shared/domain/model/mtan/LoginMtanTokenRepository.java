/*
 * Gives the login flow access to a user's mTAN tokens. Reading, storing, deleting and looking up a
 * single token all go straight to a CommonMtanTokenRepository, and so does asking whether user
 * context data changed. The class adds no checks or logic of its own.
 */
package com.taldezo.iam.flow.shared.domain.model.mtan;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.mtan.MtanNumberId;
import com.taldezo.iam.common.domain.model.token.mtan.CommonMtanTokenRepository;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.core.misc.impl.token.MtanItem;

import jakarta.inject.Inject;

import java.util.List;

public class LoginMtanTokenRepository {

  private final CommonMtanTokenRepository commonRepository;

  @Inject
  public LoginMtanTokenRepository(MtanHandler mtanHandler) {
    // The delegate is built here from the injected handler rather than injected, so each instance
    // owns its own delegate and any state that delegate keeps.
    this.commonRepository = new CommonMtanTokenRepository(mtanHandler);
  }

  public List<MtanItem> getMtanTokens(UserId userId) {
    return commonRepository.getMtanTokens(userId);
  }

  public void store(UserId userId, MtanItem mtanItem) {
    commonRepository.store(userId, mtanItem);
  }

  public void delete(UserId userId, MtanItem mtanItem) {
    commonRepository.delete(userId, mtanItem);
  }

  public MtanItem findUniqueMtanToken(UserId userId, MtanNumberId mtanItemId) {
    return commonRepository.findUniqueMtanToken(userId, mtanItemId);
  }

  /**
   * The answer comes only from this instance's delegate, so it covers operations made through the
   * same repository object.
   */
  public boolean isUserContextDataAffected() {
    return commonRepository.isUserContextDataAffected();
  }
}
