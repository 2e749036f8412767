/*
 * Builds the map of REST access rules for the admin API, keyed by the action's constant name.
 * getMappings lists every known RestAction with its method and URL-pattern pairs.
 * convertToMappings then drops the actions that Actions.allowedActions does not return for the
 * current recovery mode. It turns each remaining rule into a ResourceAccessControllerAccessRule
 * whose roles come from the config field of the same name. The config object and the mode flag are
 * fixed at construction, and nothing else is kept between calls.
 */
package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.base.infrastructure.reflection.ReflectionHelper;
import com.taldezo.iam.common.application.configuration.authorization.ResourceAccessControllerAccessRule;
import com.google.common.collect.Lists;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Singular;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Builds the REST access rules for each admin action that is allowed in the current mode. The roles of an action are
 * read from the field of the role based access controller config that has the action's name.
 */
@RequiredArgsConstructor
final class ActionsToRest {

    /**
     * Its fields are read by reflection: each allowed action needs a field on the runtime class of
     * this object whose name equals the action constant's name exactly.
     */
    private final RoleBasedAccessControllerConfig config;
    /**
     * Passed to Actions.allowedActions on every lookup, so it decides which actions survive the
     * filter in convertToMappings.
     */
    private final boolean recoveryMode;

    /**
     * Each definition pairs one Actions value with its rules, and the result maps that action's
     * name to one access rule per defined rule, in definition order.
     */
    Map<String, List<ResourceAccessControllerAccessRule>> getMappings() {
        List<RestAction> actions = Lists.newArrayList(RestActionDefinitions.listUsers(),
                RestActionDefinitions.viewUser(), RestActionDefinitions.viewContextData(),
                RestActionDefinitions.editUser(), RestActionDefinitions.editUsername(), RestActionDefinitions.deleteUser(),
                RestActionDefinitions.createUser(), RestActionDefinitions.lockUser(), RestActionDefinitions.unlockUser(),
                RestActionDefinitions.viewUserTrailLog(), RestActionDefinitions.orderPassword(),
                RestActionDefinitions.unorderPassword(), RestActionDefinitions.deletePassword(),
                RestActionDefinitions.generatePassword(), RestActionDefinitions.triggerPasswordReset(),
                RestActionDefinitions.changeAdministratorPassword(), RestActionDefinitions.viewToken(),
                RestActionDefinitions.editToken(), RestActionDefinitions.manageToken(), RestActionDefinitions.orderNewToken(),
                RestActionDefinitions.unorderNewToken(), RestActionDefinitions.deleteToken(),
                RestActionDefinitions.activateToken(), RestActionDefinitions.deactivateToken(),
                RestActionDefinitions.generateTokenIak(), RestActionDefinitions.displayUserManagementExtensions(),
                RestActionDefinitions.manageOAuth2Consents(), RestActionDefinitions.listMaintenanceMessages(),
                RestActionDefinitions.editMaintenanceMessage(), RestActionDefinitions.deleteMaintenanceMessage(),
                RestActionDefinitions.viewLicense(), RestActionDefinitions.viewLog(),
                RestActionDefinitions.listAdministrators(), RestActionDefinitions.viewAdministrators(),
                RestActionDefinitions.createAdministrator(), RestActionDefinitions.deleteAdministrator(),
                RestActionDefinitions.editAdministrator(), RestActionDefinitions.lockAdministrator(),
                RestActionDefinitions.unlockAdministrator(), RestActionDefinitions.generateAdminPassword(),
                RestActionDefinitions.deleteAdminPassword(), RestActionDefinitions.viewTechnicalClients(),
                RestActionDefinitions.createEditTechnicalClient(), RestActionDefinitions.deleteTechnicalClient(),
                RestActionDefinitions.lockTechnicalClient(), RestActionDefinitions.unlockTechnicalClient());

        return convertToMappings(actions);
    }

    private Map<String, List<ResourceAccessControllerAccessRule>> convertToMappings(List<RestAction> actions) {
        // getAllowedActions builds a fresh set for every element, so the filter always reflects
        // recoveryMode. Collectors.toMap throws IllegalStateException if two definitions share an
        // action name, so each action may appear at most once in the list.
        return actions.stream().filter(v -> getAllowedActions().contains(v.action)) // skip actions we do not need
                .collect(Collectors.toMap(RestAction::name,
                        v -> v.rules.stream().map(rule -> allow(v.action, rule.getMethod(), rule.getPattern()))
                                .collect(Collectors.toList())));
    }

    /**
     * Copies the allowed actions into a HashSet so the contains check in the filter is a hash
     * lookup.
     */
    private Set<Actions> getAllowedActions() {
        return new HashSet<>(Actions.allowedActions(recoveryMode));
    }

    /**
     * The pattern string is compiled on every call, so a malformed regex in a definition throws
     * PatternSyntaxException while the mappings are being built. The method string is passed
     * through unchanged.
     */
    private ResourceAccessControllerAccessRule allow(Actions action, String methods, String pattern) {
        return ResourceAccessControllerAccessRule
                .allowing(Pattern.compile(pattern), methods, getRoles(action));
    }

    /**
     * Finds the field named after the action on the config's runtime class and reads its string
     * value from this config instance, passing "" as the last argument.
     */
    private String getRoles(Actions action) {
        Field field = ReflectionHelper.getField(action.name(), config.getClass()).get();
        return ReflectionHelper.getStringValue(field, config, "");
    }

    @Getter
    @Builder
    static class RestAction {

        @Singular
        private List<Rule> rules;
        private Actions action;

        /**
         * Used as the key of the resulting map, so the key matches the role field name looked up
         * in getRoles.
         */
        String name() {
            return action.name();
        }
    }

    /**
     * An HTTP method string paired with a regex source for the URL. Equality and hash code compare
     * both fields.
     */
    @Getter
    @EqualsAndHashCode
    @AllArgsConstructor
    static class Rule {
        private String method;
        private String pattern;

        static Rule of(String method, String pattern) {
            return new Rule(method, pattern);
        }
    }
}
