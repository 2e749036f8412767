/*
 * Lets the Yubico webauthn library look up users and registered credentials through the domain's
 * FIDO user and credential repositories. On the library side a username is the string value of an
 * IAM UserId, and user handles and credential ids are raw bytes copied into or out of ByteArray.
 * lookup() resolves the user by handle first, then searches that user's credentials and converts a
 * match into a RegisteredCredential. Two interface methods are not backed by data: one throws and
 * the other returns an empty set.
 */
package com.taldezo.iam.factor.infrastructure.service.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialRepository;
import com.taldezo.iam.factor.domain.model.fido.FidoRegisteredCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoUserRepository;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserHandle;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.yubico.webauthn.CredentialRepository;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

public final class YubicoCredentialRepository implements CredentialRepository {

    private final FidoUserRepository userRepository;

    private final FidoCredentialRepository credentialRepository;

    /**
     * Scopes only the username-to-handle lookup; the handle-based lookups query the user
     * repository by handle alone.
     */
    private final FidoRelyingPartyId relyingPartyId;

    @Inject
    YubicoCredentialRepository(
        @NonNull FidoUserRepository userRepository,
        @NonNull FidoCredentialRepository credentialRepository,
        @NonNull FidoRelyingPartyId relyingPartyId) {

        this.userRepository = userRepository;
        this.credentialRepository = credentialRepository;
        this.relyingPartyId = relyingPartyId;
    }

    /**
     * Not needed. Always throws an {@link UnsupportedOperationException}.
     *
     * @param username Name
     */
    @Override
    public Set<PublicKeyCredentialDescriptor> getCredentialIdsForUsername(String username) {

        throw new UnsupportedOperationException("Not needed. Method is only called by the Yubico library during the creation of a challenge for registration or authentication of a FIDO credential. The library is actually not used at all for the creation of such a challenge.");
    }

    /**
     * Looks up the user handle of the FIDO user whose {@link UserId} is the given username, for the configured relying party.
     *
     * @param username Name
     */
    @Override
    public Optional<ByteArray> getUserHandleForUsername(String username) {
        // The result is empty when no FIDO user of this relying party has that UserId; otherwise
        // the handle's bytes are copied into a new ByteArray.
        return userRepository.findBy(
            relyingPartyId,
            UserId.userId(username)
        )
                             .map(FidoUserPrincipal::getUserHandle)
                             .map(userHandle -> new ByteArray(userHandle.bytes()));
    }

    /**
     * Returns the value of the {@link UserId} of the FIDO user with the given user handle.
     *
     * @param userHandle Handle
     */
    @Override
    public Optional<String> getUsernameForUserHandle(ByteArray userHandle) {
        // The inverse of getUserHandleForUsername; the result is empty when no user holds the
        // handle.
        return userRepository.findBy(fidoUserHandle(userHandle))
                             .map(FidoUserPrincipal::getIamUserId)
                             .map(UserId::getValue);
    }

    @Override
    public Optional<RegisteredCredential> lookup(ByteArray credentialId, ByteArray userHandle) {
        // The result is empty if the handle matches no user or if that user has no credential with
        // the given id. A credential id registered under a different user is therefore not found
        // here.
        return userRepository.findBy(fidoUserHandle(userHandle))
                             .flatMap(fidoUser -> credentialRepository
                                                      .findBy(fidoUser, FidoPublicKeyCredentialId.publicKeyCredentialId(credentialId.getBytes())))
                             .map(this::registeredCredential);
    }

    /**
     * Copies the id, the user handle and the COSE-encoded public key bytes, and passes the stored
     * signature counter, which the library compares with the counter reported in a new assertion.
     */
    private RegisteredCredential registeredCredential(FidoRegisteredCredential fidoRegisteredCredential) {
        return RegisteredCredential.builder()
                                   .credentialId(new ByteArray(fidoRegisteredCredential.getPublicKeyCredentialId().bytes()))
                                   .userHandle(new ByteArray(fidoRegisteredCredential.getFidoUser().getUserHandle().bytes()))
                                   .publicKeyCose(new ByteArray(fidoRegisteredCredential.getPublicKey().bytes()))
                                   .signatureCount(fidoRegisteredCredential.getSignatureCounter().getCount())
                                   .build();
    }

    /**
     * Not needed. Always returns an empty set.
     *
     * @param publicKeyCredentialId Not needed
     */
    @Override
    public Set<RegisteredCredential> lookupAll(ByteArray publicKeyCredentialId) {
        return Collections.emptySet();
    }

    /**
     * Wraps the raw handle bytes in the domain type that the user repository is keyed by.
     */
    @Nonnull
    private FidoUserHandle fidoUserHandle(ByteArray userHandle) {
        return FidoUserHandle.userHandle(userHandle.getBytes());
    }
}
