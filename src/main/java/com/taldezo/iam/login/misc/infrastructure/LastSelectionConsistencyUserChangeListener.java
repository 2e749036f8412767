/*
 * Keeps stored last selections in step with user changes by receiving user events through Guava
 * EventBus subscriber methods and handing them to a selection service. The plugin framework fills
 * lastSelectionRepository, then calls createService after activation, which wires the service to a
 * jOOQ-backed repository built from those settings. A delete event passes the deleted user's id to
 * the service, and a rename event passes the old and new ids. Both handlers use the service field,
 * so events can only be handled once createService has run.
 */
package com.taldezo.iam.login.misc.infrastructure;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUsernameChangeEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.flow.shared.application.configuration.selection.LastSelectionRepositoryConfig;
import com.taldezo.iam.flow.shared.application.service.selection.LastSelectionConsistencyUserChangeService;
import com.taldezo.iam.flow.shared.application.service.selection.LastSelectionConsistencyUserChangeServiceImpl;
import com.taldezo.iam.flow.shared.infrastructure.repository.LastSelectionRepositoryImpl;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.eventbus.Subscribe;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(displayName = "Last Selection Consistency User Change Listener",
    description = "A listener that reacts on change events on users and keeps the last selections in a consistent state. "
                  + "Actions: <ul><li>on user deletion: delete all associated last selections.</li> "
                  + "<li>on user name change: updates the user reference for all last selections.</li></ul>")
@NoArgsConstructor
public class LastSelectionConsistencyUserChangeListener implements UserChangeEventListener {

  @PluginProperty(optional = false,
      description = "Settings for the last selection repository.")
  private LastSelectionRepositoryConfig lastSelectionRepository;

  /**
   * Suppressed because the field is assigned in createService after activation, not in any
   * constructor.
   */
  @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
  private LastSelectionConsistencyUserChangeService service;

  @Builder
  public LastSelectionConsistencyUserChangeListener(LastSelectionRepositoryConfig lastSelectionRepository) {
    // Only the settings are stored here; the service is still unset until activation builds it.
    this.lastSelectionRepository = lastSelectionRepository;
  }

  @AfterConfigActivation
  void createService() {
    // Builds the whole chain: settings, then jOOQ config, then repository, then service.
    service = new LastSelectionConsistencyUserChangeServiceImpl(
        new LastSelectionRepositoryImpl(
            jooqConfig(lastSelectionRepository)));
  }

  @Subscribe
  public void cleanUpLastSelectionBeforeDeletingUser(BeforeDeleteUserEvent event) {
    // Runs before the user is removed, and the user id is built from the event's user name.
    service.handleUserDeleted(UserId.userId(event.getUsername()));
  }

  @Subscribe
  public void updateUserIdReferenceAfterUsernameChange(AfterUsernameChangeEvent event) {
    // Argument order matters: the old name's id comes first and the new name's id second.
    service.handleUserRenamed(
        UserId.userId(event.getOldUser().getName()),
        UserId.userId(event.getNewUser().getName()));
  }

  private JooqConfig jooqConfig(LastSelectionRepositoryConfig config) {
    // The database type is read from the data source. For ORACLE the sequence name
    // "last_selection_seq" is passed, and every other type gets null. The configured tenant id
    // string is wrapped as a TenantId.
    return new JooqConfig(config.getSqlDataSource(),
        config.getSqlDataSource().getDbType(),
        config.getSqlDataSource().getDbType() == DatabaseType.ORACLE ? "last_selection_seq" : null,
        List.of(),
        config.isLogQueries(),
        TenantId.tenantId(config.getTenantId()));
  }

}
