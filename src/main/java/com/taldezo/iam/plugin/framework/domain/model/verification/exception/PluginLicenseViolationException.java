/*
 * Carries the details of a configuration failure in which a plugin is used without the license
 * modules it needs. The constructors pass the configuration, environment, context, description and
 * optional cause to ConfigurationException and keep the plugin name and the set of required
 * modules. equals and hashCode extend the superclass's own comparison with these two fields.
 * canEqual lets a subclass refuse equality, so the relation stays symmetric. The getters hand back
 * the stored values as given.
 */
package com.taldezo.iam.plugin.framework.domain.model.verification.exception;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Set;

public class PluginLicenseViolationException extends ConfigurationException {
    /**
     * Name of the plugin that lacks a license; the constructors do not check it, so it may be
     * null, which equals and hashCode both handle.
     */
    private final String unlicensedPluginName;
    /**
     * Modules whose license the plugin requires; compared with Set.equals, so element order plays
     * no part in equality.
     */
    private final Set<String> requiredLicenseModules;

    public PluginLicenseViolationException(final PluginConfiguration pluginConfiguration,
                                    final ConfigurationEnvironment env,
                                    final ConfigurationContext configContext,
                                    final String description,
                                    final String pluginName,
                                    final Set<String> requiredLicenseModules) {
        super(pluginConfiguration, env, configContext, description);
        this.unlicensedPluginName = pluginName;
        this.requiredLicenseModules = requiredLicenseModules;
    }

    /**
     * Same as the constructor above, but also passes the underlying cause on to the superclass.
     */
    public PluginLicenseViolationException(final PluginConfiguration pluginConfiguration,
                                    final ConfigurationEnvironment env,
                                    final ConfigurationContext configContext,
                                    final String description,
                                    final Throwable cause,
                                    final String pluginName,
                                    final Set<String> requiredLicenseModules) {
        super(pluginConfiguration, env, configContext, description, cause);
        this.unlicensedPluginName = pluginName;
        this.requiredLicenseModules = requiredLicenseModules;
    }

    /**
     * Two exceptions are equal only when the superclass state, the plugin name and the module set
     * all match.
     */
    @Override
    @SuppressFBWarnings(justification = "generated code")
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PluginLicenseViolationException)) return false;
        final PluginLicenseViolationException other = (PluginLicenseViolationException) o;
        // Asks the other object whether it accepts this class, so a subclass that narrows canEqual
        // is not reported equal to a plain instance from either side.
        if (!other.canEqual((Object) this)) return false;
        // Superclass state must match before the two local fields are compared.
        if (!super.equals(o)) return false;
        final Object this$unlicensedPluginName = this.unlicensedPluginName;
        final Object other$unlicensedPluginName = other.unlicensedPluginName;
        // Null-safe: two null names are equal, while a null and a non-null name are not.
        if (this$unlicensedPluginName == null ? other$unlicensedPluginName != null : !this$unlicensedPluginName.equals(other$unlicensedPluginName))
            return false;
        final Object this$requiredLicenseModules = this.requiredLicenseModules;
        final Object other$requiredLicenseModules = other.requiredLicenseModules;
        if (this$requiredLicenseModules == null ? other$requiredLicenseModules != null : !this$requiredLicenseModules.equals(other$requiredLicenseModules))
            return false;
        return true;
    }

    /**
     * Subclasses that add state override this so that equals can reject them from both directions.
     */
    @SuppressFBWarnings(justification = "generated code")
    protected boolean canEqual(Object other) {
        return other instanceof PluginLicenseViolationException;
    }

    /**
     * Uses the same fields as equals, so equal exceptions always produce the same hash.
     */
    @Override
    @SuppressFBWarnings(justification = "generated code")
    public int hashCode() {
        // Each field folds in as result*59 plus its hash, with 43 standing for null. For example,
        // a superclass hash of 1 with both fields null gives 1*59+43=102, then 102*59+43=6061.
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $unlicensedPluginName = this.unlicensedPluginName;
        result = result * PRIME + ($unlicensedPluginName == null ? 43 : $unlicensedPluginName.hashCode());
        final Object $requiredLicenseModules = this.requiredLicenseModules;
        result = result * PRIME + ($requiredLicenseModules == null ? 43 : $requiredLicenseModules.hashCode());
        return result;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String getUnlicensedPluginName() {
        return this.unlicensedPluginName;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Set<String> getRequiredLicenseModules() {
        return this.requiredLicenseModules;
    }
}
