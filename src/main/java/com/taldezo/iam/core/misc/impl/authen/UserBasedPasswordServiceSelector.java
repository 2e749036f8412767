package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Objects;

/**
 * Password Service Plugin selecting another Password Service Plugin <b>per user</b> depending on some user property
 * which is matched using a configurable regular expression (case-sensitive or insensitive).
 * The first regular expression which matches the user property determines the sub ordinate password service.
 * <div>Provided user properties are:</div>
 * <div><ul>
 * <li><b>@username</b>: Can be used in every deployment, even if no user persister is configured.</li>
 * <li>Context data keys: Only some user persisters provide context data to be used for the matching.</li>
 * </ul></div>
 */
@Plugin(displayName = "User-based Password Service Selector",
        description = "<p>A password service plugin that selects one of several password " +
                "services depending on the provided user: <br/>" +
                "The users data is compared against a list of regular expressions. The first matching expression " +
                "defines the password service plugin to use.<br/>" +
                "If none matches, the default password service is used. </p>")
@PluginLicenseRestriction(moduleAffiliation = "UserAggregation")
@SuppressFBWarnings( "UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR" )
@Builder @AllArgsConstructor @NoArgsConstructor
public class UserBasedPasswordServiceSelector implements PasswordService {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserBasedPasswordServiceSelector.class);

    @PluginListProperty(description = "Mappings between user patterns and authenticator plugins.", optional = false)
    private List<UserBasedPasswordServiceSelectorMapping> mappings;

    /**
     * Used whenever no mapping matches, including when the mappings list is empty.
     */
    @PluginProperty(description = "The default password service plugin, i.e. the password service to be used" +
            " when the user matches no pattern.", optional = false)
    private PasswordService defaultPasswordService;


    /**
     * Returns the password service depending on the given user name.
     *
     * For each mapping the value to match against the pattern is determined:
     * if the user data to check is set to @username, the given user name is used for the pattern matching,
     * a plain string-based match (without going to the UserPersister).
     *
     * Otherwise, the user is retrieved from the mapping's UserPersister and this user's context data is used for
     * matching against the pattern (an empty string if the field is missing).
     *
     * If no mapping's pattern matches, the default password service is returned instead.
     *
     * @param userId - the user name to check
     * @return the password service to use
     */
    private PasswordService selectPasswordService(final String userId) throws PasswordServiceException {
        // Mappings are tried in list order and the first match wins. A username mapping earlier in
        // the list can decide without any persister call. A lookup error in a context-data mapping
        // stops the whole selection; it never falls through to later mappings or the default.
        for (final UserBasedPasswordServiceSelectorMapping mapping : mappings) {
            final String dataForMappingMatch;
            if (UserBasedPasswordServiceSelectorMapping.isCheckUsername(mapping.getUserDataToCheck())) {
                dataForMappingMatch = userId;
                // matches() requires the whole value to match, not just a part. For example,
                // "admin" does not match "superadmin", while "(super)?admin" matches both.
                if (mapping.getPattern().matcher(dataForMappingMatch).matches()) {
                    return mapping.getPasswordService();
                }
            } else {
                try {
                    // A missing context data key, or a null value, is matched as "". A pattern
                    // such as ".*" therefore still selects this mapping for a user lacking the
                    // field.
                    dataForMappingMatch = Objects.toString(mapping
                            .getUserPersister()
                            .getPersistentUserByName(userId)
                            .getContextData()
                            .get(mapping.getUserDataToCheck()), "");
                } catch (NotUniqueException e) {
                    // Each persister failure is logged and rethrown as a PasswordServiceException.
                    // The caller gets an error rather than the default service, even for an
                    // unknown user.
                    LOG.warn(null, "Cannot load context data for user with name \"" + userId
                            + "\" because this name does not uniquely define a user. " + e.getMessage());
                    throw new PasswordServiceException("Cannot load context data for user with name \"" + userId
                            + "\" because this name does not uniquely define a user.", e);
                } catch (NotFoundException e) {
                    LOG.warn(null, "Cannot load context data for user with name \"" + userId
                            + "\" because this user is not known. " + e.getMessage());
                    throw new PasswordServiceException("Cannot load context data for user with name \"" + userId
                            + "\" because this user is not known.", e);
                } catch (PersisterException e) {
                    LOG.warn(null, "Cannot load context data for user with name \"" + userId
                            + "\" because of an error loading the user " + e.getMessage());
                    throw new PasswordServiceException("Cannot load context data for user with name \"" + userId
                            + "\" because of an error loading the user.", e);
                }
                if (mapping.getPattern().matcher(dataForMappingMatch).matches()) {
                    return mapping.getPasswordService();
                }
            }
        }

        // Also reached when the mapping list is empty.
        return defaultPasswordService;
    }


    @Override
    public PasswordCheckResult checkPassword(final String userId, final String password) throws PasswordServiceException {
        // The same userId used for selection is passed unchanged to the chosen service.
        return selectPasswordService(userId).checkPassword(userId, password);
    }


    @Override
    public PasswordChangeResult changePassword(
                    final String userId,
                    final String oldPassword,
                    final String newPassword,
                    final PasswordChangeContext context) throws PasswordServiceException {
        return selectPasswordService(userId).changePassword(userId, oldPassword, newPassword, context);
    }


    @Override
    public PasswordResetResult resetPassword(
                    final String userId,
                    final String newPassword,
                    final PasswordResetContext context) throws PasswordServiceException {
        return selectPasswordService(userId).resetPassword(userId, newPassword, context);
    }


    @Override
    public void setPasswordPolicy(final PasswordPolicy policy) throws PasswordServiceException {
        // A null policy is replaced so that no sub-service is ever given null.
        final PasswordPolicy passwordPolicy = policy == null ? NullPasswordPolicy.NULL_PASSWORD_POLICY : policy;

        // Every service that could be selected receives the policy, because which one serves a
        // user is only decided per call. A service used in several mappings is set more than once.
        for (final UserBasedPasswordServiceSelectorMapping mapping : mappings) {
            mapping.getPasswordService().setPasswordPolicy(passwordPolicy);
        }
        // The default service gets the same policy, so users who match no pattern are checked
        // against it too.
        defaultPasswordService.setPasswordPolicy(passwordPolicy);
    }
}
