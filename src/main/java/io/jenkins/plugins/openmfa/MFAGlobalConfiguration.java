/*
 * Keeps the plug-in-wide MFA settings in a single Jenkins extension, which callers reach through
 * get(). The constructor loads the saved values, and every setter saves at once. It also creates,
 * on first use, the HMAC key for the remember cookie and persists it.
 */
package io.jenkins.plugins.openmfa;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.util.Secret;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import jenkins.model.GlobalConfiguration;

import lombok.Getter;

import org.kohsuke.stapler.DataBoundSetter;

/**
 * The multi-factor authentication section under Manage Jenkins: the remember-this-browser
 * period and the WebAuthn settings. Each setter saves at once.
 */
@Extension
public class MFAGlobalConfiguration extends GlobalConfiguration {

    /**
     * 32 random bytes become 44 Base64 characters, padding included, before they are wrapped in a
     * Secret.
     */
    private static final int REMEMBER_MFA_KEY_BYTES = 32;

    /** hours a browser is trusted after MFA; 0 turns the remember cookie off. */
    @Getter
    private int rememberMfaHours;

    @Getter
    private boolean allowWebAuthn;

    @CheckForNull
    @Getter
    private String webAuthnRpId;

    /**
     * Kept null when unset; the getter turns null into an empty list.
     */
    @CheckForNull
    private List<String> webAuthnAllowedOrigins;

    /** names the WebAuthn relying party. */
    @Getter
    private String issuer = "Jenkins";

    /** HMAC key of the remember cookie; made once and never shown in the form. */
    @CheckForNull
    private Secret rememberMfaKey;

    /**
     * load() replaces the field defaults with any saved values, so issuer reads "Jenkins" only
     * when nothing was saved.
     */
    public MFAGlobalConfiguration() {
        load();
    }

    public static MFAGlobalConfiguration get() {
        return ExtensionList.lookupSingleton(MFAGlobalConfiguration.class);
    }

    @NonNull
    @Override
    public String getDisplayName() {
        return Messages.DisplayNames_OPENMFA_GLOBAL_CONFIGURATION();
    }

    /**
     * Synchronized so two first callers cannot each create and save a different key, which would
     * leave cookies signed with the first key unverifiable.
     */
    @NonNull
    public synchronized Secret getOrCreateRememberMfaKey() {
        if (rememberMfaKey == null) {
            byte[] bytes = new byte[REMEMBER_MFA_KEY_BYTES];
            new SecureRandom().nextBytes(bytes);
            rememberMfaKey = Secret.fromString(Base64.getEncoder().encodeToString(bytes));
            save();
        }
        return rememberMfaKey;
    }

    @NonNull
    public List<String> getWebAuthnAllowedOrigins() {
        return webAuthnAllowedOrigins == null ? List.of() : webAuthnAllowedOrigins;
    }

    @DataBoundSetter
    public void setAllowWebAuthn(boolean allowWebAuthn) {
        this.allowWebAuthn = allowWebAuthn;
        save();
    }

    @DataBoundSetter
    public void setIssuer(String issuer) {
        this.issuer = issuer;
        save();
    }

    @DataBoundSetter
    public void setRememberMfaHours(int rememberMfaHours) {
        this.rememberMfaHours = rememberMfaHours;
        save();
    }

    @DataBoundSetter
    public void setWebAuthnAllowedOrigins(@CheckForNull List<String> webAuthnAllowedOrigins) {
        // The list is copied, so later changes to the caller's list do not reach the saved
        // setting; List.copyOf also throws on null elements.
        this.webAuthnAllowedOrigins = webAuthnAllowedOrigins == null ? null : List.copyOf(webAuthnAllowedOrigins);
        save();
    }

    @DataBoundSetter
    public void setWebAuthnRpId(@CheckForNull String webAuthnRpId) {
        // Stored untrimmed; " example.org " still resolves to the relying-party id example.org.
        this.webAuthnRpId = webAuthnRpId;
        save();
    }
}
