/*
 * Gives editor code access to per-session services and to the administrator's Adminapp session,
 * all stored as attributes of the current Vaadin session and keyed by class. resolve creates a
 * service lazily from a fixed factory table under the session lock, so each session gets one
 * instance per type. The plugin dictionary loader is the exception: its factory is memoized and
 * hands the same instance to every session. getCachedAdminappSession refreshes the cached Adminapp
 * session whenever a request is in progress and otherwise falls back to the cached value;
 * getEditorUserName builds on it.
 */
package com.taldezo.iam.plugin.configeditor.session;

import com.taldezo.iam.admin.app.infrastructure.session.AdminappServletInjectorFactory;
import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.configeditor.shared.infrastructure.ConfigFileModificationWatcher;
import com.taldezo.iam.plugin.configeditor.ConfigLoader;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginDictionaryLoader;
import com.google.common.base.Suppliers;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Access to what belongs to the editor's session: its services, held in the Vaadin session, and
 * the Adminapp session of the administrator, cached from the last request that could resolve it.
 */
public final class ConfigEditorSessionAccessor {

    /** Unknown when no authenticated administrator is found. */
    private static final String UNKNOWN_EDITOR = "unknown";

    /** Scanning the plugins is expensive, so all sessions share one loader. */
    private static final Supplier<PluginDictionaryLoader> PLUGIN_DICTIONARY_LOADER =
            Suppliers.memoize(PluginDictionaryLoader::new);

    /**
     * Only these types can be resolved, and Map.of makes the table fixed. Every entry except the
     * loader builds a new instance for each session.
     */
    private static final Map<Class<?>, Supplier<?>> FACTORIES = Map.of(
            ConfigLoader.class, ConfigLoader::new,
            ConfigFileModificationWatcher.class, ConfigFileModificationWatcher::new,
            FlowVisualizationCache.class, FlowVisualizationCache::new,
            PropertyGroupsCache.class, PropertyGroupsCache::new,
            PluginDictionaryLoader.class, PLUGIN_DICTIONARY_LOADER);

    private ConfigEditorSessionAccessor() {
    }

    /**
     * Returns the session's instance of the given service, creating it on first use.
     *
     * @throws IllegalArgumentException for a type that is not an editor service
     * @throws IllegalStateException    without a current Vaadin session
     */
    public static <T> T resolve(Class<T> type) {
        // The type is checked before the session lookup, so an unknown type fails with
        // IllegalArgumentException even on a thread without a session.
        Supplier<?> factory = FACTORIES.get(type);
        if (factory == null) {
            throw new IllegalArgumentException("Not a config editor service: " + type.getName());
        }
        VaadinSession session = currentSession();
        // Holding the lock across both the read and the write keeps two threads of one session
        // from each creating and storing their own instance.
        session.lock();
        try {
            T instance = session.getAttribute(type);
            if (instance == null) {
                // type.cast checks the factory table: an entry whose supplier yields another type
                // fails here with ClassCastException.
                instance = type.cast(factory.get());
                session.setAttribute(type, instance);
            }
            return instance;
        } finally {
            session.unlock();
        }
    }

    /**
     * The Adminapp session is read from the current request when there is one, and remembered in
     * the Vaadin session for calls outside a request (e.g. from background threads).
     */
    public static Optional<AdminappSession> getCachedAdminappSession() {
        VaadinSession session = VaadinSession.getCurrent();
        if (session == null) {
            return Optional.empty();
        }
        // This is resolved before the lock is taken, and it may itself read and store the injector
        // factory in the session.
        Optional<AdminappSession> fromRequest = adminappSessionOfCurrentRequest();
        session.lock();
        try {
            // A session found in the current request replaces the cached one. Without a request,
            // the last stored value is returned, or empty if none was ever stored.
            fromRequest.ifPresent(s -> session.setAttribute(AdminappSession.class, s));
            return Optional.ofNullable(session.getAttribute(AdminappSession.class));
        } finally {
            session.unlock();
        }
    }

    /**
     * @return the name of the authenticated administrator using the editor
     */
    public static String getEditorUserName() {
        return getCachedAdminappSession()
                .filter(AdminappSession::isAuthenticated)
                .map(AdminappSession::getAuthenticatedAdminName)
                .orElse(UNKNOWN_EDITOR);
    }

    private static Optional<AdminappSession> adminappSessionOfCurrentRequest() {
        VaadinServlet servlet = VaadinServlet.getCurrent();
        // Both a request and a servlet are needed, because the injector factory is built from the
        // servlet context.
        if (VaadinService.getCurrentRequest() == null || servlet == null) {
            return Optional.empty();
        }
        VaadinSession session = VaadinSession.getCurrent();
        // The injector factory is created once per Vaadin session and reused by later requests.
        AdminappServletInjectorFactory injectorFactory = session.getAttribute(AdminappServletInjectorFactory.class);
        if (injectorFactory == null) {
            injectorFactory = new AdminappServletInjectorFactory(servlet.getServletContext());
            session.setAttribute(AdminappServletInjectorFactory.class, injectorFactory);
        }
        return Optional.of(injectorFactory.getAdminappSession());
    }

    private static VaadinSession currentSession() {
        VaadinSession session = VaadinSession.getCurrent();
        if (session == null) {
            throw new IllegalStateException("No config editor session on this thread.");
        }
        return session;
    }
}
