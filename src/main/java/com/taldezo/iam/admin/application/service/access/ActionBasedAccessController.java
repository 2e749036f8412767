package com.taldezo.iam.admin.application.service.access;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * implementation of AccessController that maps actions to a set of Roles.
 */
public class ActionBasedAccessController implements AccessController {

    private static final ELogger LOG = ELoggerFactory.getLogger(ActionBasedAccessController.class);
    private static final String NO_RESTRICTION = "NO RESTRICTION";

    /**
     * Maps each action name to the role names allowed to perform it.
     */
    private final Map<String, Set<String>> actions = new HashMap<String, Set<String>>();

    /**
     * checks if the given Action is known by this AccessController or not
     *
     * @param action
     *         the Action for which to test
     * @return does the Action exist or not
     */
    @Override
    public boolean isActionDefined(String action) {
        return actions.containsKey(action);
    }

    /**
     * checks if the given subject is allowed to perform the given Action
     *
     * @param action
     *         String represents an action like login
     * @param subject
     *         the subject that wants to perform the action
     * @return is the Action allowed.
     */
    @Override
    public boolean isActionAllowedFor(String action, Authentee subject) {
        // Null arguments and unknown actions are denied rather than raising an error.
        if (subject == null || action == null || !isActionDefined(action)) {
            return false;
        }

        Set<String> roles = actions.get(action);

        // The NO RESTRICTION marker opens the action to any subject only when it is the sole
        // entry; alongside other names it is compared like an ordinary role name.
        if ((roles.size() == 1) && (NO_RESTRICTION.equals(roles.iterator().next()))) {
            LOG.debug("Accepting " + action + " because it's configured with '" + NO_RESTRICTION + "'.");
            return true;
        }

        // One matching role is enough.
        for (Role userRole : subject.roles()) {
            if (roles.contains(userRole.getRoleName())) {
                return true;
            }
        }
        LOG.debug("Denying " + action + " because user '" + subject.userIdentity().id() + "' has none of roles " + roles);
        return false;
    }

    /**
     * register an Action with a list of roles to this AccessController
     *
     * @param action
     *         name of the Action
     * @param rolesList
     *         roles allowed to perform this action
     */
    public void addAction(String action, String rolesList) {
        // Entries are trimmed, so " admin , helpdesk" becomes {"admin", "helpdesk"}; duplicates
        // collapse into one entry.
        Iterable<String> split = Splitter.on(',').trimResults().split(rolesList);
        Set<String> roles = Sets.newHashSet(split);

        // Adding an action that already exists replaces its roles rather than merging them.
        actions.put(action, roles);
    }
}
