package io.jenkins.plugins.openmfa;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import hudson.model.User;
import hudson.model.UserProperty;
import hudson.util.Secret;

import io.jenkins.plugins.openmfa.base.MFAContext;
import io.jenkins.plugins.openmfa.service.TOTPService;
import io.jenkins.plugins.openmfa.service.model.WebAuthnCredential;
import io.jenkins.plugins.openmfa.util.SecurityUtil;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.Setter;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.Stapler;

public class MFAUserProperty extends UserProperty {

    @CheckForNull
    private String lastUsedMethod;

    @CheckForNull
    @DataBoundSetter @Getter @Setter
    private Secret secret;

    @CheckForNull
    private List<WebAuthnCredential> webAuthnCredentials;

    /**
     * random token, replaced whenever factors are cleared, a TOTP secret is replaced or a WebAuthn
     * credential is removed, so any value read earlier stops matching afterwards.
     */
    @CheckForNull
    private String mfaEpoch;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MFA_EPOCH_BYTES = 16;

    @CheckForNull
    public static MFAUserProperty forUser(@Nullable User user) {
        // a null user gives null instead of an exception.
        if (user == null) {
            return null;
        }
        return user.getProperty(MFAUserProperty.class);
    }

    @NonNull
    public static MFAUserProperty getOrCreate(final User user) throws IOException {
        MFAUserProperty property = forUser(user);
        if (property == null) {
            property = new MFAUserProperty();
            property.setUser(user);
            user.addProperty(property);
        }
        return property;
    }

    @DataBoundConstructor
    public MFAUserProperty() {}

    public MFAUserProperty(Secret secret) {
        this.secret = secret;
    }

    public synchronized boolean addWebAuthnCredential(final WebAuthnCredential credential) {
        // enforce per-user credential limit
        if (isAtWebAuthnLimit()) {
            return false;
        }
        if (webAuthnCredentials == null) {
            webAuthnCredentials = new ArrayList<>();
        }
        webAuthnCredentials.add(credential);
        // a failed save is only logged, so the credential stays in memory and true is still
        // returned.
        saveUserQuietly();
        return true;
    }

    public synchronized void clearAllFactors() throws IOException {
        this.secret = null;
        this.webAuthnCredentials = null;
        // rotated even though no factor remains; state is already changed in memory if saveUser
        // then throws.
        this.mfaEpoch = generateMfaEpoch();
        saveUser();
    }

    /**
     * enrolls a new TOTP secret, rotating mfaEpoch if this is a re-enrollment.
     * <p>
     * rotation happens on re-enrollment only, not on first enrollment.
     */
    public synchronized void enrollSecret(final Secret newSecret) throws IOException {
        // must be read before the assignment below; afterwards isEnabled would already see the new
        // secret and first enrollment would rotate too.
        boolean reEnrollment = isEnabled();
        this.secret = newSecret;
        if (reEnrollment) {
            this.mfaEpoch = generateMfaEpoch();
        }
        saveUser();
    }

    @CheckForNull
    public synchronized String getLastUsedMethod() {
        return lastUsedMethod;
    }

    /**
     * returns the current MFA epoch, generating and persisting one if absent.
     *
     * @return the mfaEpoch (never null)
     */
    @NonNull
    public synchronized String getOrCreateMfaEpoch() {
        String epoch = mfaEpoch;
        // an empty epoch counts as missing. If the quiet save fails, the returned value exists
        // only in memory.
        if (epoch == null || epoch.isEmpty()) {
            epoch = generateMfaEpoch();
            mfaEpoch = epoch;
            saveUserQuietly();
        }
        return epoch;
    }

    @NonNull
    public String getSetupActionUrl() {
        // reads the context path from the current Stapler request, so this needs one in progress.
        return SecurityUtil.buildSetupURI(Stapler.getCurrentRequest2().getContextPath(), getUser().getId());
    }

    public User getUser() {
        return super.user;
    }

    @NonNull
    public synchronized List<WebAuthnCredential> getWebAuthnCredentials() {
        if (webAuthnCredentials == null) {
            return new ArrayList<>();
        }
        // returns a copy so callers cannot change the list outside the lock; a null list gives a
        // fresh empty list, never null.
        return new ArrayList<>(webAuthnCredentials);
    }

    public synchronized boolean hasWebAuthn() {
        return webAuthnCredentials != null && !webAuthnCredentials.isEmpty();
    }

    public synchronized boolean isAtWebAuthnLimit() {
        // the per-user limit is 10; a null list counts as zero credentials.
        return webAuthnCredentials != null && webAuthnCredentials.size() >= 10;
    }

    /**
     * whether the user has a TOTP factor enrolled. WebAuthn credentials do not
     * independently enable MFA — they are an additional factor alongside TOTP.
     *
     * @return true if a TOTP secret is enrolled
     */
    public boolean isEnabled() {
        // a secret whose plain text is empty counts as not enrolled.
        return secret != null && !secret.getPlainText().isEmpty();
    }

    /**
     * removes a WebAuthn credential by ID and rotates mfaEpoch.
     * <p>
     * returns false if the credential was not found.
     *
     * @param credentialId the credential ID
     * @return true if the credential was found and removed
     */
    public synchronized boolean removeWebAuthnCredential(final String credentialId) throws IOException {
        if (webAuthnCredentials == null) {
            return false;
        }
        // removes every credential with this ID. A null ID matches nothing, and a miss neither
        // rotates nor saves.
        boolean removed = webAuthnCredentials.removeIf(c -> c.getCredentialId().equals(credentialId));
        if (!removed) {
            return false;
        }
        this.mfaEpoch = generateMfaEpoch();
        saveUser();
        return true;
    }

    /**
     * rotates mfaEpoch without touching the TOTP secret or WebAuthn credentials.
     */
    public synchronized void rotateMfaEpoch() {
        this.mfaEpoch = generateMfaEpoch();
        saveUserQuietly();
    }

    public synchronized void setLastUsedMethodAndSave(final String method) {
        // skips the save when the same method is used again.
        if (Objects.equals(lastUsedMethod, method)) {
            return;
        }
        lastUsedMethod = method;
        saveUserQuietly();
    }

    /**
     * updates the signature counter and last-used timestamp for a WebAuthn credential.
     * silently does nothing if no credential with the given ID is found.
     *
     * @param credentialId   the credential ID
     * @param newSignatureCount the new signature counter value
     * @param lastUsedAt     when the credential was used
     */
    public synchronized void updateWebAuthnCredential(
            final String credentialId, final long newSignatureCount, final String lastUsedAt) {
        if (webAuthnCredentials == null) {
            return;
        }
        // find and update the credential by ID
        for (WebAuthnCredential credential : webAuthnCredentials) {
            // only the first match is updated; the epoch is not rotated for counter or timestamp
            // changes.
            if (credential.getCredentialId().equals(credentialId)) {
                credential.setSignatureCount(newSignatureCount);
                credential.setLastUsedAt(lastUsedAt);
                saveUserQuietly();
                return;
            }
        }
    }

    public boolean verifyCode(final String code) {
        if (!isEnabled()) {
            return false;
        }
        // with no TOTP secret every code fails, whatever is passed in.
        return MFAContext.i().getService(TOTPService.class).verifyCode(secret, code);
    }

    private String generateMfaEpoch() {
        byte[] bytes = new byte[MFA_EPOCH_BYTES];
        RANDOM.nextBytes(bytes);
        // 16 random bytes as URL-safe Base64 without padding always give 22 characters (128 bits /
        // 6 bits per character, rounded up).
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void saveUser() throws IOException {
        User owner = getUser();
        // a property not yet attached to a user has nothing to save to, so the save is skipped.
        if (owner != null) {
            owner.save();
        }
    }

    /**
     * persists the current user property state, logging a SEVERE diagnostic and
     * swallowing the failure if the save cannot complete.
     * <p>
     * callers that must report failures use {@link #saveUser()} instead.
     */
    private void saveUserQuietly() {
        User owner = getUser();
        if (owner == null) {
            return;
        }
        try {
            owner.save();
        } catch (IOException e) {
            log.log(Level.SEVERE, "Failed to persist MFA epoch for user: " + owner.getId(), e);
        }
    }

    private static final Logger log = Logger.getLogger(MFAUserProperty.class.getName());
}
