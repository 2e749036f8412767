/*
 * Servlet context listener through which Guice's servlet integration gets its injector;
 * getInjector returns whatever GuiceInjectorFactory.createGlobalInjector builds.
 */
package com.taldezo.iam.base.infrastructure.servlet;

import com.taldezo.iam.base.infrastructure.factory.guice.GuiceInjectorFactory;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceServletContextListener;

public final class GlobalGuiceInjector extends GuiceServletContextListener {

    @Override
    protected Injector getInjector() {

        return GuiceInjectorFactory.createGlobalInjector();
    }
}
