/*
 * Holds one registered WebAuthn key. Its ID, encoded public key, label and creation time are
 * fixed, while its last-use time and signature counter stay settable.
 */
package io.jenkins.plugins.openmfa.service.model;

import lombok.Getter;
import lombok.Setter;

@Getter
public class WebAuthnCredential {
    private final String credentialId;
    private final String publicKeyCose;
    private final String name;
    private final String createdAt;
    @Setter
    private String lastUsedAt;
    @Setter
    private long signatureCount;

    /**
     * Argument order differs from field order: signatureCount comes third, before name.
     */
    public WebAuthnCredential(String credentialId, String publicKeyCose, long signatureCount,
                              String name, String createdAt, String lastUsedAt) {
        this.credentialId = credentialId;
        this.publicKeyCose = publicKeyCose;
        this.signatureCount = signatureCount;
        this.name = name;
        this.createdAt = createdAt;
        this.lastUsedAt = lastUsedAt;
    }
}
