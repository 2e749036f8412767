/*
 * Acts as a password repository that, on each getUserPassword call, delegates to the first mapping
 * in list order whose condition holds. When no mapping's condition holds, it falls back to the
 * default repository.
 */
package com.taldezo.iam.flow.shared.domain.service.password.repository;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.password.UserPassword;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.application.configuration.password.repository.SelectionPasswordRepositoryConfig;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import lombok.NonNull;

@LogicForConfig(SelectionPasswordRepositoryConfig.class)
public class SelectionPasswordRepository implements UserPasswordRepository {

    private static final ELogger LOG = ELoggerFactory.getLogger(SelectionPasswordRepository.class);

    private final List<PasswordRepositoryMapping> mappings;
    private final UserPasswordRepository defaultPasswordRepository;

    @Inject
    public SelectionPasswordRepository(@NonNull final List<PasswordRepositoryMapping> mappings,
                                       @NonNull final UserPasswordRepository defaultPasswordRepository) {
        this.mappings = mappings;
        this.defaultPasswordRepository = defaultPasswordRepository;
    }

    @Override
    public UserPassword getUserPassword(final UserIdentity userId) {
        // Selection is repeated on every call, so changing conditions can route separate calls to
        // different repositories.
        return selectedPasswordRepository().getUserPassword(userId);
    }

    private UserPasswordRepository selectedPasswordRepository() {
        // findFirst on the lazy stream stops at the first fulfilled mapping, so later conditions
        // are never evaluated. For example, with mappings A (not fulfilled), B and C (both
        // fulfilled), only A and B are checked and B's repository is used.
        Optional<UserPasswordRepository> passwordRepository = mappings.stream()
                .map(PasswordRepositoryMapping::passwordRepositoryFor)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst();

        // This branch is also reached when the mapping list is empty, and the fallback is logged
        // only at debug level.
        if (passwordRepository.isEmpty()) {
            LOG.debug("None of the configured password repository mappings could be selected. The default password repository will be used.");
        }

        return passwordRepository.orElse(defaultPasswordRepository);
    }

}
