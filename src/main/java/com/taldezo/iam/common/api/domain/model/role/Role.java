/*
 * Parses, validates and formats roles written as a name, optionally followed by ":idleTimeout" or
 * ":idleTimeout:lifetime", the text formatRole writes for the Airlock environment cookie.
 * parseRole picks the matching pattern and hands the matcher to a private helper. Every instance
 * goes through the private constructor, so validateRoleName checks every name. The with-methods
 * return new copies rather than changing the instance. The Lombok-generated equals compares the
 * name and both timeouts, unlike hasSameName.
 */
package com.taldezo.iam.common.api.domain.model.role;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@Data
public final class Role {

    private static final ELogger LOG = ELoggerFactory.getLogger(Role.class);

    private static final String TIMEOUT_SEPARATOR = ":";
    private static final String AIRLOCK_ENV_COOKIE_EMPTY_ROLE = "none";

    /**
     * Both patterns capture the name greedily, so "a:1:2" would match this one with the name
     * "a:1"; that is why parseRole tries the three-part pattern first.
     */
    private static final Pattern ROLE_WITH_IDLE_TIMEOUT_PATTERN =
            Pattern.compile("^(.+)" + TIMEOUT_SEPARATOR + "(-?\\d+)$");

    private static final Pattern ROLE_WITH_IDLE_TIMEOUT_AND_LIFETIME_PATTERN =
            Pattern.compile("^(.+)" + TIMEOUT_SEPARATOR + "(-?\\d+)" + TIMEOUT_SEPARATOR + "(-?\\d+)$");

    /**
     * \p{C} covers the Unicode "Other" categories: control, format, private-use, surrogate and
     * unassigned code points.
     */
    private static final Pattern CONTROL_CHARS_PATTERN = Pattern.compile("\\p{C}");

    /**
     * The role name
     */
    private final String roleName;

    /**
     * idleTimeout (no timeout if absent)
     */
    private final Optional<Integer> idleTimeout;

    /**
     * lifetime (i.e., absolute timeout; no timeout if absent)
     */
    private final Optional<Integer> lifetime;

    /**
     * Null Optionals are rejected with NullPointerException; an empty Optional means that timeout
     * is absent.
     */
    private Role(String roleName, Optional<Integer> idleTimeout, Optional<Integer> lifetime) {
        validateRoleName(roleName);
        this.roleName = roleName;
        this.idleTimeout = Objects.requireNonNull(idleTimeout);
        this.lifetime = Objects.requireNonNull(lifetime);
    }

    /**
     * Lombok throws NullPointerException for null input. Surrounding whitespace is trimmed before
     * matching, and the constructor checks the resulting name again.
     */
    public static Role parseRole(@NonNull String roleString) {
        validateRoleName(roleString);

        String role = roleString.trim();
        Matcher roleMatcher = ROLE_WITH_IDLE_TIMEOUT_AND_LIFETIME_PATTERN.matcher(role);
        if (roleMatcher.matches()) {
            return parseRoleWithIdleTimeoutAndLifetime(roleMatcher);
        }
        roleMatcher = ROLE_WITH_IDLE_TIMEOUT_PATTERN.matcher(role);
        if (roleMatcher.matches()) {
            return parseRoleWithIdleTimeout(roleMatcher);
        }
        // No pattern matched, so the whole trimmed text becomes the name.
        return new Role(role, Optional.empty(), Optional.empty());
    }

    public static Role roleForName(String roleName) {
        return new Role(roleName, Optional.empty(), Optional.empty());
    }

    /**
     * StringUtils.isBlank treats null as blank, so null also throws FailureException. The
     * reserved-name check is exact and case-sensitive, so "None" passes.
     */
    public static void validateRoleName(String roleName) {
        if (StringUtils.isBlank(roleName)) {
            throw new FailureException("Role name must not be blank.");
        }
        if (roleName.equals(AIRLOCK_ENV_COOKIE_EMPTY_ROLE)) {
            throw new FailureException("The role name \"" + AIRLOCK_ENV_COOKIE_EMPTY_ROLE + "\" is a reserved role name.");
        }
        Matcher controlCharsMatcher = CONTROL_CHARS_PATTERN.matcher(roleName);
        // The error message shows the name with each control character replaced by "?".
        if (controlCharsMatcher.find()) {
            throw new FailureException("The role name must not contain control characters: \"" +
                    controlCharsMatcher.replaceAll("?") + "\"");
        }
    }

    public Role withoutTimeouts() {
        return new Role(getRoleName(), Optional.empty(), Optional.empty());
    }

    public Role withIdleTimeout(int newIdleTimeout) {
        return new Role(getRoleName(), Optional.of(newIdleTimeout), getLifetime());
    }

    public Role withLifetime(int newLifetime) {
        return new Role(getRoleName(), getIdleTimeout(), Optional.of(newLifetime));
    }

    /**
     * Equality check considering role names, but not their timeouts. Role names that differ only in case
     * are logged.
     *
     * @param otherRole the other role
     * @return true if both role objects contain the same role name (irrespective of their timeouts)
     */
    public boolean hasSameName(Role otherRole) {
        // This is a debug log only; the result below stays case-sensitive.
        if (!getRoleName().equals(otherRole.getRoleName()) && getRoleName().equalsIgnoreCase(otherRole.getRoleName())) {
            LOG.debug("Equality-check of role names that differ only in case: \"" +
                    getRoleName() + "\" vs \"" + otherRole.getRoleName() + "\"");
        }
        return getRoleName().equals(otherRole.getRoleName());
    }

    /**
     * @return the formatted role representation, as it might be included in the
     * Airlock environment cookie
     */
    public String formatRole() {
        // When only the lifetime is set, ":0" fills the idle slot so that the lifetime stays
        // third. For example, "admin" with lifetime 60 gives "admin:0:60", which parseRole reads
        // back as no idle timeout and a lifetime of 60, because zero is dropped.
        return roleName +
                idleTimeout.map(t -> TIMEOUT_SEPARATOR + t).orElse(lifetime.isPresent() ? (TIMEOUT_SEPARATOR + 0) : "") +
                lifetime.map(t -> TIMEOUT_SEPARATOR + t).orElse("");
    }

    public boolean hasTimeOut() {
        return idleTimeout.isPresent() || lifetime.isPresent();
    }

    @Override
    public String toString() {
        return formatRole();
    }

    private static Role parseRoleWithIdleTimeoutAndLifetime(Matcher roleMatcher) {
        String roleName = roleMatcher.group(1);
        var idleTimeout = parseNonNegativeInteger(roleMatcher.group(2));
        var lifetime = parseNonNegativeInteger(roleMatcher.group(3));
        // A negative or out-of-int-range number makes the whole matched text, separators included,
        // the role name: "admin:-5:60" becomes a role named "admin:-5:60" with no timeouts.
        if (idleTimeout.isEmpty() || lifetime.isEmpty()) {
            return new Role(roleMatcher.group(0), Optional.empty(), Optional.empty());
        }
        // Zero parses but is filtered to absent, so "admin:0:60" has only a lifetime. A name group
        // of "none" still fails in the constructor.
        return new Role(roleName, idleTimeout.filter(isPositive()), lifetime.filter(isPositive()));
    }

    private static Role parseRoleWithIdleTimeout(Matcher roleMatcher) {
        String roleName = roleMatcher.group(1);
        var idleTimeout = parseNonNegativeInteger(roleMatcher.group(2));
        // For example, "admin:-5" becomes a role named "admin:-5" with no timeouts.
        if (idleTimeout.isEmpty()) {
            return new Role(roleMatcher.group(0), Optional.empty(), Optional.empty());
        }
        // "admin:30" gives the name "admin" with idle timeout 30; "admin:0" gives "admin" with no
        // timeouts.
        return new Role(roleName, idleTimeout.filter(isPositive()), Optional.empty());
    }

    private static Optional<Integer> parseNonNegativeInteger(String intString) {
        try {
            var value = Integer.parseInt(intString);
            // Values too large for an int, such as "99999999999", throw NumberFormatException and
            // end up empty; negative values are filtered out.
            return Optional.of(value).filter(t -> t >= 0);
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private static Predicate<Integer> isPositive() {
        return t -> t > 0;
    }
}
