package com.taldezo.iam.login.app.misc.saml2;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

/**
 * Empty context listener; performs no action on context initialization or destruction.
 */
public final class Saml2ServletContextListener implements ServletContextListener {

    /**
     * Registering this listener changes nothing at startup or shutdown, because both callbacks
     * ignore the event and return.
     */
    @Override
    public void contextInitialized(final ServletContextEvent event) {
    }

    @Override
    public void contextDestroyed(final ServletContextEvent event) {
    }

}
