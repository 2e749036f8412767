package com.taldezo.iam.core.infrastructure.db;

import com.taldezo.iam.core.misc.util.RequestAwareThreadLocal;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.JooqConfiguration;

import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

/**
 * Hands out jOOQ contexts whose Configuration is built once per request-aware thread from the
 * JooqConfig given at creation.
 */
public final class JooqProvider {

    public static JooqProvider jooqProvider(JooqConfig config) {
        return new JooqProvider(config);
    }

    /**
     * Returns a new {@link DSLContext} suitable to construct JOOQ queries, based on the configuration of the current
     * request-aware thread.
     */
    public DSLContext db() {
        // Each call wraps the thread's shared Configuration in a new DSLContext, so the context is
        // cheap and never shared across threads.
        return DSL.using(jooqConfigProvider.get());
    }

    private JooqProvider(JooqConfig info) {
        // The configuration is created lazily on first use per request-aware thread and then reused.
        jooqConfigProvider = RequestAwareThreadLocal.withInitialSupplier(
                () -> new JooqConfiguration(info).getConfiguration()
        );
    }

    private final ThreadLocal<Configuration> jooqConfigProvider;
}
