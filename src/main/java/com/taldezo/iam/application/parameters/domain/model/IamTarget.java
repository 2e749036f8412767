/*
 * Combines a config root, an instance and an optional profile into one target. It exposes the
 * profile as an Optional and derives a stable hex id from the instance and profile names.
 */
package com.taldezo.iam.application.parameters.domain.model;

import com.google.common.io.BaseEncoding;

import edu.umd.cs.findbugs.annotations.Nullable;

import lombok.Value;
import lombok.experimental.Accessors;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

@Value
@Accessors(fluent = true)
public class IamTarget {
    IamConfigRoot configRoot;

    IamInstance instance;

    @Nullable
    IamProfile profile;

    /**
     * The cast picks the IamProfile overload; a bare null would be ambiguous with the String one.
     */
    public IamTarget(final IamConfigRoot configRoot, final IamInstance instance) {
        this(configRoot, instance, (IamProfile) null);
    }

    /**
     * The profile is built against the same instance, so a bad profile name throws before the
     * target exists.
     */
    public IamTarget(final IamConfigRoot configRoot, final IamInstance instance, final String profileName) {
        this(configRoot, instance, new IamProfile(instance, profileName));
    }

    /**
     * No argument is null-checked; profile may be null, meaning no profile.
     */
    public IamTarget(final IamConfigRoot configRoot, final IamInstance instance, final IamProfile profile) {
        this.configRoot = configRoot;
        this.instance = instance;
        this.profile = profile;
    }

    /**
     * Replaces the plain getter so callers never see the raw nullable field.
     */
    public Optional<IamProfile> profile() {
        return Optional.ofNullable(profile);
    }

    /**
     * Instance "main" with profile "dev" hashes "main/dev", and without a profile just "main". The
     * MD5 digest becomes 32 lowercase hex characters, and the config root takes no part in it.
     */
    public String id() {
        String id = instance.name() + profile().map(p -> "/" + p.name()).orElse("");

        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8));
            return BaseEncoding.base16().lowerCase().encode(hash);
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on every Java platform, so this branch should not be
            // reached.
            throw new IllegalStateException(e);
        }
    }

}
