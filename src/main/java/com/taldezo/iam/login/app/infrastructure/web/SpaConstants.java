/*
 * Holds the UI deployment root, which callers strip of its leading slash.
 */
package com.taldezo.iam.login.app.infrastructure.web;

public final class SpaConstants {

    public static final String DEPLOYMENT_PATH = "/ui";

    private SpaConstants() {
    }

}
