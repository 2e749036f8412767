/*
 * Creates a copy of an AuthUserBean that also keeps the instance it was copied from.
 * fromAuthUserBean builds the copy from the name, the roles formatted as strings and the password
 * hash, then copies every remaining property through copyAuthUserBeanData. getOriginalAuthUserBean
 * returns that source instance itself rather than a copy.
 */
package com.taldezo.iam.core.misc.impl.persistency;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.AuthUserBeanWithOriginalUser;

/**
 * This {@link AuthUserBean} implementation is a copy of an existing instance
 * of that interface and keeps a reference to that original instance.
 */
public class AuthUserBeanWithOriginalUserImpl extends AuthUserBeanImpl implements AuthUserBeanWithOriginalUser {

    private final AuthUserBean originalAuthUserBean;

    /**
     * Private so that instances come only from fromAuthUserBean, which completes the copy.
     */
    private AuthUserBeanWithOriginalUserImpl(AuthUserBean originalAuthUserBean) {
        super(originalAuthUserBean.getName(),
                originalAuthUserBean.getRoles().stream().map(Role::formatRole).toList().toArray(String[]::new),
                originalAuthUserBean.getPasswordHash());
        this.originalAuthUserBean = originalAuthUserBean;
    }

    public static AuthUserBeanWithOriginalUser fromAuthUserBean(AuthUserBean originalAuthUserBean) {
        AuthUserBeanWithOriginalUserImpl newBean = new AuthUserBeanWithOriginalUserImpl(originalAuthUserBean);
        // The constructor sets only name, roles and hash, so this copy step is needed for the
        // remaining properties.
        copyAuthUserBeanData(originalAuthUserBean, newBean);
        return newBean;
    }

    @Override
    public AuthUserBean getOriginalAuthUserBean() {
        return originalAuthUserBean;
    }
}
