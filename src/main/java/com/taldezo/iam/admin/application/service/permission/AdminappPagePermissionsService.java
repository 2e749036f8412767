/*
 * Merges the per-page permissions of every registered provider into one PagesPermissions, keyed by
 * page name. In recovery mode a provider contributes only if it reports itself applicable there;
 * outside recovery mode all providers contribute.
 */
package com.taldezo.iam.admin.application.service.permission;

import lombok.RequiredArgsConstructor;

import java.util.Set;

@RequiredArgsConstructor
public class AdminappPagePermissionsService {

    /**
     * Flag indicating whether we are in recovery mode.
     */
    private final boolean                      inRecoveryMode;


    private final Set<PagePermissionsProvider> permissionsProviders;


    public PagesPermissions pagesPermissions() {
        PagesPermissions.PagesPermissionsBuilder builder = PagesPermissions.builder();
        // Each provider gives one page entry, under the name of the page it returns.
        permissionsProviders.stream()
                .filter(provider -> !inRecoveryMode || provider.applicableInRecoveryMode())
                .forEach(provider -> builder.page(provider.page().getPageName(), provider.getPagePermissions()));
        return builder.build();
    }
}
