/*
 * When a flow succeeds, this processor appends a login history entry, stamped with the current
 * time and the request attributes, under the principal's name. It skips flows without an existing
 * user. It also skips flows marked by a UserIdentifiedUponFlowStart attribute, meaning the user
 * was already identified when the flow began.
 */
package com.taldezo.iam.authentication.domain.model.processor;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.authentication.application.configuration.processor.LoginHistoryProcessorConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistoryEntry;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.common.domain.model.loginhistory.LoginHistoryEntryImpl;
import com.taldezo.iam.common.domain.model.loginhistory.LoginHistoryRepository;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.domain.service.session.UserIdentifiedUponFlowStart;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

import java.util.Date;

@LogicForConfig(LoginHistoryProcessorConfig.class)
@FieldDefaults(makeFinal = true, level = PRIVATE)
@AllArgsConstructor(onConstructor = @__({@Inject}))
@Builder
public class LoginHistoryProcessor implements FlowProcessor {
  Provider<UserPrincipal> userPrincipal;
  Provider<RequestAttributes> requestAttributes;
  Provider<LoginHistoryRepository> repository;
  Provider<FlowAttributeRepository> flowAttributes;


  @Override
  public void flowSucceeded() {
    if (!userPrincipal.get().exists() || userWasAlreadyIdentifiedUponFlowStart()) {
      return;
    }
    // The timestamp is taken at flow success, not at flow start.
    LoginHistoryEntry loginHistoryEntry = new LoginHistoryEntryImpl(new Date(), requestAttributes.get());

    repository.get().add(userPrincipal.get().getName(), loginHistoryEntry);
  }


  private boolean userWasAlreadyIdentifiedUponFlowStart() {
    // Only the attribute's presence matters; its content is not read.
    return flowAttributes.get().tryGetAttribute(UserIdentifiedUponFlowStart.class).isPresent();
  }

}
