package com.taldezo.iam.plugin.configeditor;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.core.misc.authorization.AccessControllerException;

import java.util.function.BooleanSupplier;

/**
 * What the editor needs to know from the application it runs in. The implementation is loaded by
 * name (see {@link ConfigEditorApplication#loadApplicationRootInfo()}).
 */
public interface ApplicationRootInfo {

    /**
     * @param authentee the authenticated administrator
     * @return whether the administrator may activate configurations
     * @throws AccessControllerException if the access decision fails
     */
    boolean isApplyConfigAllowedFor(Authentee authentee) throws AccessControllerException;

    /**
     * @return read at activation: whether the differences to the previous configuration are logged
     */
    BooleanSupplier shouldLogConfigurationChanges();
}
