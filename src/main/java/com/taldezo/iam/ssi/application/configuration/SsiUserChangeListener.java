/*
 * Keeps stored verifiable credentials in step with user changes: a deleted user's credentials are
 * removed, and a renamed user's credentials are moved to the new name. The plugin is configured
 * with repository settings. After configuration activation, createRepository builds a jOOQ-backed
 * repository from them, and the Guava event bus calls the two @Subscribe handlers. The repository
 * field is set only by createRepository or, in tests, by setVcRepository, so one of them must run
 * before any event arrives, or the handlers will hit a null field.
 */
package com.taldezo.iam.ssi.application.configuration;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUsernameChangeEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.ssi.domain.model.vc.VerifiableCredentialRepository;
import com.taldezo.iam.ssi.infrastructure.repository.JooqVerifiableCredentialRepository;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Provider;

import java.util.List;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = SsiUserChangeListener.SSI_USER_CHANGE_LISTENER_DISPLAY_NAME,
  description = "A listener that synchronises the persisted Verifiable Credentials with modifications in the user table."
)
@NoArgsConstructor
public class SsiUserChangeListener implements UserChangeEventListener {

  public static final String SSI_USER_CHANGE_LISTENER_DISPLAY_NAME = "SSI User Change Listener";

  @PluginProperty(
    displayName = "Verifiable Credentials Repository",
    description = "The database repository that is used to manage the Verifiable Credentials in the database.",
    optional = false)
  private VerifiableCredentialsRepositoryConfig vcRepositoryConfig;

  /**
   * Neither constructor sets this field; the warning suppression covers the fact that
   * createRepository assigns it later.
   */
  @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
  private VerifiableCredentialRepository vcRepository;

  @Builder
  public SsiUserChangeListener(VerifiableCredentialsRepositoryConfig vcRepositoryConfig) {
    this.vcRepositoryConfig = vcRepositoryConfig;
  }

  @AfterConfigActivation
  void createRepository() {
    vcRepository = new JooqVerifiableCredentialRepository(jooqConfig());
  }

  @Subscribe
  public void onUserDelete(AfterDeleteUserEvent event) {
    // The user id is built from the deleted user's name, so credentials are matched by username.
    vcRepository.deleteByUserId(UserId.userId(event.getUsername()));
  }

  @Subscribe
  public void onUserUpdate(AfterUsernameChangeEvent event) {
    String oldName = event.getOldUser().getName();
    String newName = event.getNewUser().getName();
    // Only a real name change reaches the repository; an update that keeps the same name does
    // nothing.
    if (!oldName.equals(newName)) {
      vcRepository.updateUserName(oldName, newName);
    }
  }

  @VisibleForTesting
  void setVcRepository(VerifiableCredentialRepository vcRepository) {
    this.vcRepository = vcRepository;
  }

  private Provider<JooqConfig> jooqConfig() {
    // Returns a lambda, so each get() creates a new JooqConfig that reads the current data source,
    // query-logging flag and tenant id from vcRepositoryConfig.
    return () -> new JooqConfig(vcRepositoryConfig.getSqlDataSource(),
      vcRepositoryConfig.getSqlDataSource().getDbType(),
      null,
      List.of(), vcRepositoryConfig.isLogQueries(),
      TenantId.tenantId(vcRepositoryConfig.getTenantId())
    );
  }

}
