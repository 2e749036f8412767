/*
 * Adds a getter returning a second AuthUserBean alongside this one.
 */
package com.taldezo.iam.core.misc.persistency;

public interface AuthUserBeanWithOriginalUser extends AuthUserBean {
    AuthUserBean getOriginalAuthUserBean();
}
