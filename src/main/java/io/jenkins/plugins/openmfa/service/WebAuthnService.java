package io.jenkins.plugins.openmfa.service;

import com.yubico.webauthn.AssertionRequest;
import com.yubico.webauthn.AssertionResult;
import com.yubico.webauthn.FinishAssertionOptions;
import com.yubico.webauthn.FinishRegistrationOptions;
import com.yubico.webauthn.RegistrationResult;
import com.yubico.webauthn.RelyingParty;
import com.yubico.webauthn.StartAssertionOptions;
import com.yubico.webauthn.StartRegistrationOptions;
import com.yubico.webauthn.data.AttestationConveyancePreference;
import com.yubico.webauthn.data.AuthenticatorAssertionResponse;
import com.yubico.webauthn.data.AuthenticatorAttestationResponse;
import com.yubico.webauthn.data.AuthenticatorSelectionCriteria;
import com.yubico.webauthn.data.ClientAssertionExtensionOutputs;
import com.yubico.webauthn.data.ClientRegistrationExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;
import com.yubico.webauthn.data.PublicKeyCredentialCreationOptions;
import com.yubico.webauthn.data.RelyingPartyIdentity;
import com.yubico.webauthn.data.UserIdentity;
import com.yubico.webauthn.data.UserVerificationRequirement;
import com.yubico.webauthn.exception.AssertionFailedException;
import com.yubico.webauthn.exception.RegistrationFailedException;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.User;

import io.jenkins.plugins.openmfa.MFAGlobalConfiguration;
import io.jenkins.plugins.openmfa.MFAUserProperty;
import io.jenkins.plugins.openmfa.base.MFAException;
import io.jenkins.plugins.openmfa.base.Service;
import io.jenkins.plugins.openmfa.service.model.WebAuthnCredential;
import io.jenkins.plugins.openmfa.util.JenkinsUtil;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import lombok.extern.java.Log;

/**
 * Drives the WebAuthn ceremonies (FIDO2 / passkeys) on top of Yubico's {@code
 * webauthn-server-core} library, pairing it with {@link UserPropertyCredentialRepository} for
 * per-user credential storage.
 *
 * <p>The relying party is built per request from the OpenMFA configuration's WebAuthn settings.
 * Each ceremony round-trips through the user's servlet {@link HttpSession}: the options step
 * stores the JSON-serialised request options, and the finish step pulls it back out to verify
 * the authenticator response.
 *
 * @see MFAGlobalConfiguration WebAuthn section of the OpenMFA configuration
 * @see UserPropertyCredentialRepository stores the registered authenticators on the user
 */
@Service
@Log
public class WebAuthnService {

    /**
     * Package-visible for encodeCeremony() and consume(). Changing it affects how already-stored
     * ceremonies are parsed.
     */
    static final String CEREMONY_SEPARATOR = ":";

    private static final String DEFAULT_CREDENTIAL_NAME = "Security key";
    
    private static final String NO_ORIGINS_MESSAGE = "WebAuthn has no accepted origins: set the Jenkins URL"
            + " under Manage Jenkins > System, or list at least one allowed origin in the OpenMFA"
            + " configuration. A Relying Party ID on its own does not imply an origin.";
    
    private static final String UNAVAILABLE_MESSAGE = "WebAuthn is not configured: set the Jenkins URL under Manage"
            + " Jenkins > System, or configure an explicit WebAuthn Relying Party ID.";

    /**
     * Packs a ceremony timestamp and its request options into the single string kept in the
     * session. The separator is {@code :}, which the decimal timestamp in the first field can
     * never contain, so {@link #consume} splits on the first occurrence and is unambiguous.
     */
    @NonNull
    static String encodeCeremony(long issuedAtMillis, String json) {
        // The timestamp is written in decimal and contains no colon, so the first separator always
        // ends it.
        return issuedAtMillis + CEREMONY_SEPARATOR + json;
    }

    /**
     * WebAuthn accepts a browser ceremony only when its {@code clientData.origin} is one of the
     * RP's allowed origins. Reduce a configured value to {@code scheme://host:port}: a Relying
     * Party ID is a bare domain and carries no scheme or port, so it cannot stand in for one.
     */
    @NonNull
    private static Optional<String> originOf(@CheckForNull String url) {
        if (url == null || url.isBlank()) {
            return Optional.empty();
        }
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // A bare domain such as an RP ID parses with a null scheme and host, so it yields no
            // origin.
            if (scheme == null || host == null) {
                return Optional.empty();
            }
            // URI keeps the scheme exactly as written, so it is lowercased here. The host is
            // passed through unchanged.
            scheme = scheme.toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            boolean defaultPort = port == -1
                    || ("https".equals(scheme) && port == 443)
                    || ("http".equals(scheme) && port == 80);
            return Optional.of(scheme + "://" + host + (defaultPort ? "" : ":" + port));
        } catch (URISyntaxException e) {
            log.warning("Ignoring unparseable URL while deriving WebAuthn origin: " + url);
            return Optional.empty();
        }
    }

    /**
     * Verifies the assertion (signed challenge) returned by a registered authenticator after the
     * {@code credentials.get()} browser ceremony the previous {@link #startAssertion} produced.
     *
     * <p>On success OpenMFA also writes the new signature counter back to the credential's
     * {@link MFAUserProperty} record; a signature-counter regression (possibly a cloned
     * authenticator) rejects the assertion.
     *
     * @return {@code true} if the assertion is well-formed, signed by a credential the user has
     *     registered and counter-monotonic — {@code false} otherwise.
     * @see #startAssertion(HttpSession, User) the matching options step
     * @see UserPropertyCredentialRepository the source of registered-credential lookups by handle
     */
    public boolean finishAssertion(
            HttpSession session, User user, String responseJson) {
        // Consumed before the response is parsed, so a failed or malformed attempt still spends
        // the ceremony and the browser must call startAssertion again.
        String stored = consume(session, "X-Plugin-OpenMFA-WebAuthn-Assertion");
        if (stored == null) {
            log.warning("No live WebAuthn assertion in progress for user: " 
                    + user.getId());
            return false;
        }
        try {
            AssertionRequest request = AssertionRequest.fromJson(stored);
            PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> response =
                    PublicKeyCredential.parseAssertionResponseJson(responseJson);
            RelyingParty relyingParty = relyingParty(user);
            AssertionResult result =
                    relyingParty.finishAssertion(
                            FinishAssertionOptions.builder()
                                    .request(request)
                                    .response(response)
                                    .build());
            if (!result.isSuccess()) {
                log.warning("WebAuthn assertion rejected for user: " + user.getId());
                return false;
            }
            // The user who signed the assertion must be the user presenting this ceremony.
            if (!user.getId().equals(result.getUsername())) {
                log.warning("WebAuthn assertion resolved to '" + result.getUsername()
                        + "' but was presented for '" + user.getId() + "'");
                return false;
            }
            if (!result.isSignatureCounterValid()) {
                log.warning("WebAuthn signature counter regressed for user: " + user.getId()
                        + " - possible cloned authenticator; rejecting the assertion");
                return false;
            }
            MFAUserProperty property = MFAUserProperty.forUser(user);
            // With no MFAUserProperty the counter is not persisted, but the assertion still
            // succeeds.
            if (property != null) {
                String credentialIdB64 = result.getCredential().getCredentialId().getBase64Url();
                property.updateWebAuthnCredential(
                        credentialIdB64, result.getSignatureCount(), Instant.now().toString());
            }
            return true;
        } catch (IOException | AssertionFailedException | RuntimeException e) {
            log.log(Level.WARNING, "WebAuthn assertion failed for user: " + user.getId(), e);
            return false;
        }
    }

    /**
     * Verifies an attestation supplied by a freshly created authenticator and, on success, records
     * it — under {@code name}, e.g. "MacBook Touch ID" — on the user's {@link MFAUserProperty}.
     *
     * <p>The user handle and username baked into the pending ceremony's
     * {@link PublicKeyCredentialCreationOptions} must match the caller, so a user cannot finish a
     * registration that was started for someone else.
     *
     * @return the {@link WebAuthnCredential} that was just saved.
     * @throws MFAException if there is no live ceremony for this user, the authenticator
     *     fails the WebAuthn check, the credential cannot be saved, or the per-user credential
     *     cap is reached.
     * @see #startRegistration(HttpSession, User) the matching options step
     * @see MFAUserProperty#addWebAuthnCredential(WebAuthnCredential) the persistence boundary
     */
    @NonNull
    public WebAuthnCredential finishRegistration(
            HttpSession session,
            User user,
            String responseJson,
            String name) {
        String stored = consume(session, "X-Plugin-OpenMFA-WebAuthn-Registration");
        if (stored == null) {
            throw new MFAException("No WebAuthn registration in progress. Please start over.");
        }
        PublicKeyCredentialCreationOptions request;
        PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> response;
        try {
            request = PublicKeyCredentialCreationOptions.fromJson(stored);
            response = PublicKeyCredential.parseRegistrationResponseJson(responseJson);
        } catch (IOException | IllegalArgumentException e) {
            // Unreadable client input must not surface as a 500 (and its stack trace); log it
            // for diagnosis and answer with a clear, user-facing message instead.
            log.log(Level.FINE, "Unreadable WebAuthn registration response for user: " + user.getId(), e);
            throw new MFAException("The security key registration response could not be read. Please try again.");
        }
        // This runs before the relying party is built, so a ceremony for another user is refused
        // without touching that user's credential repository.
        requireCeremonyBelongsTo(request, user);
        RegistrationResult result;
        try {
            // Built only once the ceremony is confirmed to be the caller's.
            RelyingParty relyingParty = relyingParty(user);
            result =
                    relyingParty.finishRegistration(
                            FinishRegistrationOptions.builder()
                                    .request(request)
                                    .response(response)
                                    .build());
        } catch (RegistrationFailedException | IllegalArgumentException e) {
            log.log(Level.FINE, "WebAuthn registration failed for user: " + user.getId(), e);
            throw new MFAException("The security key could not be registered. Please try again.");
        }
        // The saved name is trimmed. A null or blank name falls back to DEFAULT_CREDENTIAL_NAME.
        WebAuthnCredential credential =
                new WebAuthnCredential(
                        result.getKeyId().getId().getBase64Url(),
                        result.getPublicKeyCose().getBase64Url(),
                        result.getSignatureCount(),
                        name != null && !name.isBlank() ? name.trim() : DEFAULT_CREDENTIAL_NAME,
                        Instant.now().toString(),
                        null);
        boolean appended;
        try {
            appended = MFAUserProperty.getOrCreate(user).addWebAuthnCredential(credential);
        } catch (IOException e) {
            throw new MFAException("The security key was verified but could not be saved.", e);
        }
        // A false return from addWebAuthnCredential is read as the per-user cap having been
        // reached. The attestation was valid, so the message says it was verified.
        if (!appended) {
            throw new MFAException(
                    "The security key was verified but not saved: this account already holds the"
                            + " maximum number of security keys.");
        }
        return credential;
    }

    /**
     * Whether WebAuthn can be used right now: it is enabled in the OpenMFA configuration and the
     * Relying Party ID resolves. Differs from {@link MFAGlobalConfiguration#isAllowWebAuthn()} —
     * which only reports the on/off toggle — in that it also requires a resolvable RP ID (explicit
     * or derived from the Jenkins URL).
     */
    public boolean isAvailable() {
        // True here does not guarantee a ceremony can run: relyingParty() can still fail when no
        // accepted origin resolves.
        return MFAGlobalConfiguration.get().isAllowWebAuthn() && resolveRpId() != null;
    }

    /**
     * The effective WebAuthn Relying Party ID: the configured {@code webAuthnRpId} when set,
     * otherwise the host derived from the Jenkins root URL. Returns {@code null} when neither
     * yields a usable ID (the admin has set no RP ID and Jenkins has no root URL configured).
     */
    @CheckForNull
    public String resolveRpId() {
        String configured = MFAGlobalConfiguration.get().getWebAuthnRpId();
        if (configured != null && !configured.isBlank()) {
            // An explicitly configured RP ID is used verbatim after trimming, with no check that
            // it matches the Jenkins host.
            return configured.trim();
        }
        String rootUrl = JenkinsUtil.getJenkinsRootUrl().orElse(null);
        if (rootUrl == null || rootUrl.isBlank()) {
            return null;
        }
        try {
            String host = new URI(rootUrl.trim()).getHost();
            return host != null && !host.isBlank() ? host : null;
        } catch (URISyntaxException e) {
            log.warning("Jenkins root URL is not a valid URI: " + rootUrl);
            return null;
        }
    }

    /**
     * Begins a {@code credentials.get()} ceremony for the user.
     *
     * <p>Stores the resulting {@link AssertionRequest} in the session (so
     * {@link #finishAssertion(HttpSession, User, String)} can pull it back out) and returns
     * the JSON for the browser's {@code credentials.get()} call.
     *
     * @see #finishAssertion(HttpSession, User, String) the matching verification step
     */
    @NonNull
    public String startAssertion(HttpSession session, User user) {
        RelyingParty relyingParty = relyingParty(user);
        AssertionRequest request =
                relyingParty.startAssertion(
                        StartAssertionOptions.builder()
                                .username(user.getId())
                                .userVerification(UserVerificationRequirement.PREFERRED)
                                .timeout(Duration.ofMinutes(5).toMillis())
                                .build());
        try {
            // The session attribute is overwritten, so starting a second assertion cancels any
            // pending one for this session.
            store(session, "X-Plugin-OpenMFA-WebAuthn-Assertion", request.toJson());
            return request.toCredentialsGetJson();
        } catch (IOException e) {
            throw new MFAException("Could not prepare the WebAuthn sign-in request", e);
        }
    }

    /**
     * Begins a {@code credentials.create()} ceremony: the options the browser passes to the
     * authenticator to create a new credential for {@code user}.
     *
     * <p>Stores the {@link PublicKeyCredentialCreationOptions} in the session and returns the
     * JSON for the browser's {@code credentials.create()} call. The {@code user.id} is derived
     * from the username via {@link UserPropertyCredentialRepository#userHandle(String)}.
     *
     * @see #finishRegistration(HttpSession, User, String, String) the matching finish step
     */
    @NonNull
    public String startRegistration(HttpSession session, User user) {
        RelyingParty relyingParty = relyingParty(user);
        PublicKeyCredentialCreationOptions options =
                relyingParty.startRegistration(
                        StartRegistrationOptions.builder()
                                .user(
                                        UserIdentity.builder()
                                                .name(user.getId())
                                                .displayName(user.getDisplayName())
                                                .id(UserPropertyCredentialRepository.userHandle(
                                                        user.getId()))
                                                .build())
                                .authenticatorSelection(
                                        AuthenticatorSelectionCriteria.builder()
                                                .userVerification(UserVerificationRequirement.PREFERRED)
                                                .build())
                                .timeout(Duration.ofMinutes(5).toMillis())
                                .build());
        try {
            // Starting again replaces any pending registration in this session, so only the latest
            // options can be finished.
            store(session, "X-Plugin-OpenMFA-WebAuthn-Registration", options.toJson());
            return options.toCredentialsCreateJson();
        } catch (IOException e) {
            throw new MFAException("Could not prepare the WebAuthn registration request", e);
        }
    }

    /**
     * Pops a WebAuthn ceremony off the session, enforcing a freshness TTL. Returns the request
     * options only if they were stored no more than five minutes ago; an expired or malformed
     * ceremony is discarded and {@code null} returned.
     *
     * <p>The ceremony is removed from the session even when it is expired, so a stale ceremony
     * can never be presented later.
     */
    @CheckForNull
    private String consume(HttpSession session, String attribute) {
        Object value;
        // Reading and removing under the session lock makes each ceremony single-use: two
        // concurrent finish requests cannot both receive the same stored options, and the one that
        // loses gets null.
        synchronized (session) {
            value = session.getAttribute(attribute);
            session.removeAttribute(attribute);
        }
        // Removal has already happened, so anything that fails from here on (wrong type, no
        // separator, bad timestamp, expired) is gone for good rather than left for a retry.
        if (!(value instanceof String ceremony)) {
            return null;
        }
        // Splitting on the first separator is what keeps colons inside the JSON intact. For
        // example, "1000:{\"a\":1}" splits at index 4 into issuedAt 1000 and "{\"a\":1}".
        int separator = ceremony.indexOf(CEREMONY_SEPARATOR);
        if (separator < 0) {
            return null;
        }
        long issuedAt;
        try {
            issuedAt = Long.parseLong(ceremony.substring(0, separator));
        } catch (NumberFormatException e) {
            return null;
        }
        // An age of exactly 300000 ms is still accepted; only strictly older ceremonies are
        // dropped. A timestamp in the future (clock moved back) gives a negative age and passes.
        if (System.currentTimeMillis() - issuedAt > Duration.ofMinutes(5).toMillis()) {
            log.fine("Discarding WebAuthn ceremony that outlived its TTL");
            return null;
        }
        return ceremony.substring(separator + 1);
    }

    @NonNull
    private RelyingParty relyingParty(User user) {
        // A new relying party is built on every call, bound to this user's credential repository.
        // Configuration changes therefore apply to the next request, but not to options already
        // stored in a session.
        MFAGlobalConfiguration config = MFAGlobalConfiguration.get();
        if (!config.isAllowWebAuthn()) {
            throw new MFAException("WebAuthn security keys are disabled in the OpenMFA configuration.");
        }
        // An explicit admin-configured RP ID wins; otherwise derive one from the Jenkins URL.
        String rpId = resolveRpId();
        // This check and resolveOrigins() both throw MFAException, so callers see a configuration
        // problem rather than a library error.
        if (rpId == null) {
            throw new MFAException(UNAVAILABLE_MESSAGE);
        }
        // NONE attestation: the authenticator attestation statement is not stored, so it is not
        // requested.
        return RelyingParty.builder()
                .identity(
                        RelyingPartyIdentity.builder().id(rpId).name(config.getIssuer()).build())
                .credentialRepository(new UserPropertyCredentialRepository(user))
                .origins(resolveOrigins())
                .attestationConveyancePreference(AttestationConveyancePreference.NONE)
                // The library does not fail on a counter regression; finishAssertion() checks
                // isSignatureCounterValid() itself and rejects the assertion with a log line.
                .validateSignatureCounter(false)
                .build();
    }

    /**
     * Refuses a registration ceremony that was not started for the authenticated caller.
     * Checks that:
     *
     * <ol>
     *   <li>the ceremony's user <em>name</em> matches the caller, and</li>
     *   <li>the ceremony's user <em>handle</em> is the one derived for the caller.</li>
     * </ol>
     */
    private void requireCeremonyBelongsTo(PublicKeyCredentialCreationOptions request, User user) {
        // Both the name and the handle must match. A ceremony carrying the right name but a
        // different handle is still refused.
        UserIdentity ceremonyUser = request.getUser();
        boolean sameUser =
                user.getId().equals(ceremonyUser.getName())
                        && UserPropertyCredentialRepository.userHandle(user.getId())
                                .equals(ceremonyUser.getId());
        if (!sameUser) {
            log.warning("Refusing to finish a WebAuthn registration started for '"
                    + ceremonyUser.getName()
                    + "' against user '" + user.getId() + "'");
            throw new MFAException(
                    "This registration was started for a different user. Please start over.");
        }
    }

    /**
     * Resolves the accepted origins from the public Jenkins URL plus the configured allowed
     * origins. Fails closed: with no resolvable origin, WebAuthn cannot verify a ceremony at all,
     * so it is rejected outright.
     */
    @NonNull
    private Set<String> resolveOrigins() {
        // The set drops duplicates, such as an allowed origin that repeats the Jenkins URL, while
        // keeping the root URL's origin first.
        Set<String> origins = new LinkedHashSet<>();
        originOf(JenkinsUtil.getJenkinsRootUrl().orElse(null)).ifPresent(origins::add);
        for (String configured : MFAGlobalConfiguration.get().getWebAuthnAllowedOrigins()) {
            // Entries that do not parse into an origin are skipped, not rejected. Only an empty
            // result fails.
            originOf(configured).ifPresent(origins::add);
        }
        if (origins.isEmpty()) {
            throw new MFAException(NO_ORIGINS_MESSAGE);
        }
        return origins;
    }

    private void store(HttpSession session, String attribute, String json) {
        synchronized (session) {
            // The issue time is captured when the ceremony is stored, which is what consume()
            // measures its five-minute age against.
            session.setAttribute(
                    attribute,
                    encodeCeremony(System.currentTimeMillis(), json));
        }
    }
}
