/*
 * Contract for page links: each implementation returns one link URL.
 */
package com.taldezo.iam.flow.ui.infrastructure.service;

/**
 * Logic of a link config (user self-registration or public self-service link) shown on a page.
 */
public interface LinkTarget {

    String getLinkUrl();
}
