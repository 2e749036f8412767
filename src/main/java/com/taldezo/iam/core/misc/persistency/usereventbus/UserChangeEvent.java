/*
 * Common view of user events, giving conditions the username and possibly the user bean.
 */
package com.taldezo.iam.core.misc.persistency.usereventbus;

import com.taldezo.iam.core.misc.persistency.AuthUserBean;

import java.util.Optional;

public interface UserChangeEvent {

  String getUsername();

  Optional<AuthUserBean> getOptionalUser();
}
