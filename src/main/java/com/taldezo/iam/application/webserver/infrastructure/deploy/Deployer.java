/*
 * Contract shared by all deployers: each adds a context to the given Tomcat and returns it for
 * further setup.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import jakarta.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

public interface Deployer {

    Context deploy(Tomcat tomcat) throws ServletException;
}
