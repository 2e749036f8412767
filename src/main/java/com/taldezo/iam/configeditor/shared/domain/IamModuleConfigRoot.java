/*
 * Lists the top-level module configurations the editor handles, each tying a plugin config
 * identifier held as an AppId, a caption shown in the editor and the fully qualified name of a
 * root plugin class. Static helpers find roots either by class name or by display name, which is
 * the identifier's id. The class itself is resolved by reflection only when getPluginClass is
 * first called, so the enum can load even when those classes are not on the classpath.
 */
package com.taldezo.iam.configeditor.shared.domain;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.google.common.base.Suppliers;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public enum IamModuleConfigRoot {

    GLOBAL("globalConfig", "Main Settings", "com.taldezo.iam.core.misc.plugin.config.GlobalConfiguration"),

    LOGINAPP("loginapp", "Loginapp", "com.taldezo.iam.login.app.misc.configuration.Loginapp"),

    ADMINAPP("adminapp", "Adminapp", "com.taldezo.iam.admin.application.configuration.Adminapp"),

    TRANSACTION_APPROVAL("transaction-approval", "Transaction Approval",
        "com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp"),

    API_POLICY_SERVICE("api-policy-service", "API Policy Service",
        "com.taldezo.iam.apipolicyservice.application.configuration.ApiPolicyServiceAppConfig"),

    SERVER("servicecontainerapp", "Service Container",
    "com.taldezo.iam.servicecontainer.app.application.configuration.Server");

    private final AppId pluginConfigIdentifier;
    private final String configEditorCaption;
    private final String pluginClassName;
    private final Supplier<Class<?>> pluginBaseClass;

    IamModuleConfigRoot(String pluginConfigIdentifier, String configEditorCaption, String className) {
        // Only the identifier is null-checked. A failure here would abort initialisation of the
        // whole enum.
        Objects.requireNonNull(pluginConfigIdentifier, "Config identifier null");
        this.pluginConfigIdentifier = AppId.appId(pluginConfigIdentifier);
        this.configEditorCaption = configEditorCaption;
        this.pluginClassName = className;
        // the root plugin class is loaded lazily on first access
        this.pluginBaseClass = Suppliers.memoize(() -> loadRootPluginClass(className));
    }

    private static Class<?> loadRootPluginClass(String clazzName) {
        try {
            return Class.forName(clazzName);
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is rethrown as the unchecked FailureException, carrying the
            // class name and keeping the original cause.
            throw new FailureException("Could not load root plugin class [" + clazzName + "]: " + e.getMessage(), e);
        }
    }

    /**
     * @return the context-aware {@link IamModuleConfigRoot}s.
     */
    public static Collection<IamModuleConfigRoot> contextAwareConfigRoots() {
        // Set.of gives an unmodifiable set with no fixed iteration order, so callers must not add
        // to it or rely on its ordering.
        return Set.of(IamModuleConfigRoot.LOGINAPP,
            IamModuleConfigRoot.TRANSACTION_APPROVAL,
            IamModuleConfigRoot.API_POLICY_SERVICE
        );
    }

    public static boolean isModuleRootType(PluginConfiguration pc) {
        return isModuleRootType(pc.getPluginClassName());
    }

    public static boolean isModuleRootType(String className) {
        // Matching uses exact class-name equality, so a null or differently cased name yields
        // false.
        return Arrays.stream(values()).anyMatch(r -> r.getPluginClassName().equals(className));
    }

    public String getPluginDisplayName() {
        return pluginConfigIdentifier.id();
    }

    public String getConfigEditorCaption() {
        return configEditorCaption;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    public Class<?> getPluginClass() {
        return pluginBaseClass.get();
    }

    public static boolean isModuleTreeRoot(PluginConfiguration pc) {
        // This matches on display name, while isModuleRootType matches on class name, so the two
        // checks can disagree for the same configuration.
        return getByDisplayName(pc.getPluginDisplayName()) != null;
    }

    public static IamModuleConfigRoot getByDisplayName(String displayName) {
        // Returns null rather than an empty Optional when no constant has this display name.
        return Arrays.stream(values()).filter(r -> r.getPluginDisplayName().equals(displayName)).findFirst().orElse(null);
    }

    public static Set<String> getRootPluginDisplayNames() {
        // A linked hash set keeps declaration order, so GLOBAL comes first and SERVER last.
        return Arrays.stream(values()).map(IamModuleConfigRoot::getPluginDisplayName)
            .collect(Collectors.toCollection(Sets::newLinkedHashSet));
    }

}
