/*
 * Models an administrator as a domain entity wrapping its persisted user record, roles, password
 * operations and context data. Login statistics, password information and a lockable view are
 * derived from the persisted record on each call, while context data updates are applied both to
 * the in-memory copy and to the persisted record.
 */
package com.taldezo.iam.admin.domain.model.administrator;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.password.PasswordInformation;
import com.taldezo.iam.common.domain.model.password.PasswordOperations;
import com.taldezo.iam.common.domain.model.role.Roles;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.model.user.LockableImpl;
import com.taldezo.iam.common.domain.service.adapt.PersistentUserAdapter;
import com.taldezo.iam.common.infrastructure.adapt.PersistentUserAdapterImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

import java.util.Map;

/** An administrator with all relevant data. */
@Builder
@AllArgsConstructor
public class Administrator implements Entity<Administrator> {

    /**
     * Final and handed out through the getter; update writes context values into it.
     */
    @Getter private final AuthUserBean persistentUser;
    private ContextData contextData;
    @Accessors(fluent = true)
    @Getter
    private Roles roles;
    @Accessors(fluent = true)
    @Getter
    private PasswordOperations passwordOperations;
    /**
     * The role that isSuperadmin looks for in roles().
     */
    private final Role superadminRole;

    private final Identity<Administrator> identity;

    @Override
    public Identity<Administrator> getId() {
        return identity;
    }

    /** Checks whether the admin has the superadmin role. */
    public boolean isSuperadmin() {
        return roles().has(superadminRole);
    }

    /** A {@link Lockable} for the admin. */
    public Lockable asLockable() {
        // A new adapter is created on every call.
        PersistentUserAdapter<Lockable> adapter = PersistentUserAdapterImpl.create(LockableImpl.class);
        return adapter.to(persistentUser);
    }

    /** The admins context data which is visible in the UI. */
    public ContextData getVisibleContextData() {
        // Only items whose isVisible returns true are kept.
        return contextData.filter(ContextDataItem::isVisible);
    }

    /** Updates the admins context data. */
    public void update(ContextData contextData) {
        // The in-memory data becomes the merge of old and new, but only the argument's own entries
        // are written to the persistent user below.
        this.contextData = this.contextData.mergeWith(contextData);

        Map<String, Object> contextDataMap = contextData.asKeyValueMap();
        // Each key and value of the argument is passed to putContextDataValue in turn; keys absent
        // from the argument are not written.
        contextDataMap.forEach(persistentUser::putContextDataValue);
    }

    /** Login stats */
    public AdministratorLoginStatistics loginStatistics() {
        return AdministratorLoginStatistics.loginStatistics(persistentUser);
    }

    /** Creates a PasswordInformation for the admin. */
    public PasswordInformation passwordInformation() {
        return PasswordInformation.passwordInformation(persistentUser);
    }
}
