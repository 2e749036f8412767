/*
 * Connects the Adminapp to the config editor plugin. The editor asks it whether an authentee may
 * apply configuration, and it gets a supplier that decides later whether configuration changes are
 * logged. Both answers come from the Adminapp instance returned by Adminapp.get() at the moment of
 * the call, so nothing is cached here.
 */
package com.taldezo.iam.admin.app.infrastructure;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.logviewer.LogViewer;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.core.misc.authorization.AccessControllerException;
import com.taldezo.iam.plugin.configeditor.ApplicationRootInfo;

import java.util.Optional;
import java.util.function.BooleanSupplier;

/**
 * The Adminapp as the config editor's application: activation needs the applyConfig right, and
 * the log viewer settings decide whether configuration changes are logged.
 */
public final class AdminAppApplicationRootInfo implements ApplicationRootInfo {

    @Override
    public boolean isApplyConfigAllowedFor(Authentee authentee) throws AccessControllerException {
        // Delegates to the access controller of the current Adminapp access control and checks the
        // applyConfig action by name. Any AccessControllerException reaches the caller unchanged.
        return Adminapp.get().getAccessControl().getAccessController()
                .isActionAllowedFor(Actions.applyConfig.name(), authentee);
    }

    @Override
    public BooleanSupplier shouldLogConfigurationChanges() {
        // Read at activation time from the then active Adminapp configuration.
        return () -> Optional.ofNullable(Adminapp.get().getLogViewer()).map(LogViewer::shouldLogConfigChanges).orElse(false);
    }
}
