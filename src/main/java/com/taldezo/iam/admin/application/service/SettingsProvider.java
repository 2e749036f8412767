package com.taldezo.iam.admin.application.service;

import com.taldezo.iam.admin.application.service.settings.Settings;
import com.taldezo.iam.admin.application.system.AdminappPage;

import java.util.Optional;

/**
 * Typical implementation determines page to display based on current context and creates instances of settings page classes.
 * E.g.: A page for displaying modal window to add something and a page for editing.
 */
public interface SettingsProvider
{
    /**
     * Returns a page according to the current context, e.g. data currently selected by the user in settings tree.
     */
    AdminappPage page();

    /**
     * Returns (displayable) settings object according to the current context, e.g. data currently selected by the user in settings
     * tree.
     * 
     * @return settings object or none, if no settings object could be found
     */
    Optional<Settings> getSettings();
}
