/*
 * Holds one user's ID, full name and MFA flag, plus a fixed list of their WebAuthn credentials.
 * The status text, key count and presence check are all derived from that list.
 */
package io.jenkins.plugins.openmfa.service.model;

import java.util.List;

import lombok.Getter;

@Getter
public class UserInfo {
    private final String userId;
    private final String fullName;
    private final boolean mfaEnabled;
    private final List<WebAuthnCredential> webAuthnCredentials;

    public UserInfo(String userId, String fullName, boolean mfaEnabled) {
        this(userId, fullName, mfaEnabled, List.of());
    }

    public UserInfo(String userId, String fullName, boolean mfaEnabled,
                    List<WebAuthnCredential> webAuthnCredentials) {
        this.userId = userId;
        this.fullName = fullName;
        this.mfaEnabled = mfaEnabled;
        // Null becomes an empty list, so size and isEmpty never fail. List.copyOf also detaches
        // the list from the caller's list and throws on null elements.
        this.webAuthnCredentials = webAuthnCredentials == null
                ? List.of() : List.copyOf(webAuthnCredentials);
    }

    public String getStatusText() {
        return mfaEnabled ? "Enabled" : "Disabled";
    }

    public int getWebAuthnKeyCount() {
        return webAuthnCredentials.size();
    }

    public boolean hasWebAuthn() {
        return !webAuthnCredentials.isEmpty();
    }

    public boolean isMfaEnabled() {
        return mfaEnabled;
    }
}
