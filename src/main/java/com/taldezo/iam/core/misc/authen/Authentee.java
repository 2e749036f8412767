package com.taldezo.iam.core.misc.authen;

import java.util.Map;

/**
 * An object encapsulating the data defining a user that is to be authenticated.
 */
public interface Authentee {

    /**
     * Returns the name of this user.
     */
    String getName();

    /** Returns all role names granted to the user. */
    String[] getGrantedRoleNames();

    /**
     * Returns whether the user has the given role.
     */
    boolean hasRole(String roleName);

    /**
     * Adds a granted role to the user.
     */
    void addGrantedRoleName(String roleName);

    /**
     * Removes a role from the user.
     *
     * @param roleName the name of role to remove
     * @return true if the role was removed, otherwise false
     */
    boolean removeRole(String roleName);

    /**
     * Adds all granted roles of the other Authentee to this Authentee.
     */
    void addGrantedRolesFromOtherAuthentee(final Authentee theOtherAuthentee);

    /**
     * Adds the context data of the other Authentee to this Authentee.
     */
    void addContextDataFromOtherAuthentee(final Authentee theOtherAuthentee);

    /**
     * Returns the context data container of this user.
     */
    Map<String, Object> getContextDataContainer();

}
