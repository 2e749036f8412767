/*
 * Contract for a credential obtained through OAuth 2.0 login, which exposes the username, roles,
 * named attributes and access token and can be turned into a map. Keys from getAttributeKeys are
 * the ones to pass to getAttributeValue, and toNewCredential yields a credential that carries a
 * different username.
 */
package com.taldezo.iam.login.api.domain.model.oauth2;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

import java.util.Set;

public interface OAuth2Credential extends Mapifiable {

	ProvidedUsername getUsername();

	Set<Role> getUserRoles();

	Set<String> getAttributeKeys();

	Object getAttributeValue(String key);

	AccessToken accessToken();

	OAuth2Credential toNewCredential(ProvidedUsername newUsername);
}
