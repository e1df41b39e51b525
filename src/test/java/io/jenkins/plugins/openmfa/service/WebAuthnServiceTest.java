/*
 * Drives WebAuthnService with a SoftwareAuthenticator and one mock session per test. It covers key
 * naming and order, refused ceremonies (missing, expired, started for another user), the ten-key
 * cap, storing the sign-in counter and refusing a counter that goes back. It also covers how
 * removing a key voids a remember cookie, and how the relying-party id and accepted origins follow
 * the configuration. Each test resets the settings and uses a new random user, so keys and
 * overrides from other tests do not leak in.
 */
package io.jenkins.plugins.openmfa.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.User;

import io.jenkins.plugins.openmfa.MFAGlobalConfiguration;
import io.jenkins.plugins.openmfa.MFAUserProperty;
import io.jenkins.plugins.openmfa.base.MFAContext;
import io.jenkins.plugins.openmfa.base.MFAException;
import io.jenkins.plugins.openmfa.service.model.WebAuthnCredential;

import java.util.List;
import java.util.UUID;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import stubs.webauthn.SoftwareAuthenticator;

class WebAuthnServiceTest {

    private static final String ORIGIN = "http://localhost:8080";

    /**
     * The session attribute that holds the pending registration ceremony; the expiry test rewrites
     * it.
     */
    private static final String REGISTRATION = "X-Plugin-OpenMFA-WebAuthn-Registration";

    private final WebAuthnService service = MFAContext.i().getService(WebAuthnService.class);

    private final SoftwareAuthenticator authenticator = new SoftwareAuthenticator();

    /**
     * JUnit builds a new test instance per method, so each test gets its own session shared by its
     * start and finish calls.
     */
    private final MockHttpSession session = new MockHttpSession();

    private final MFAGlobalConfiguration config = MFAGlobalConfiguration.get();

    private User user;

    @BeforeEach
    void configure() {
        Jenkins.get().setRootUrl(ORIGIN + "/");
        config.setAllowWebAuthn(true);
        // These overrides are reset to null because the configuration test sets both.
        config.setWebAuthnRpId(null);
        config.setWebAuthnAllowedOrigins(null);
        config.setRememberMfaHours(12);
        user = newUser();
    }

    private static User newUser() {
        // A random id ensures the user starts with no property and no keys.
        return User.getById("webauthn-" + UUID.randomUUID(), true);
    }

    private WebAuthnCredential register(User owner, String name) throws Exception {
        String response = authenticator.register(service.startRegistration(session, owner), ORIGIN);
        return service.finishRegistration(session, owner, response, name);
    }

    private String assertion(User owner) throws Exception {
        return authenticator.signIn(service.startAssertion(session, owner), ORIGIN);
    }

    /**
     * Returns null while the user has no property; the refused-registration test relies on this.
     */
    private MFAUserProperty property() {
        return MFAUserProperty.forUser(user);
    }

    @Test
    void registersKeysUnderTrimmedOrDefaultName() throws Exception {
        // Surrounding spaces are trimmed, and a blank name falls back to "Security key".
        WebAuthnCredential named = register(user, "  YubiKey  ");
        WebAuthnCredential unnamed = register(user, " ");
        assertEquals("YubiKey", named.getName());
        assertEquals("Security key", unnamed.getName());
        // Keys are listed in the order they were registered.
        assertEquals(List.of(named.getCredentialId(), unnamed.getCredentialId()),
                property().getWebAuthnCredentials().stream().map(WebAuthnCredential::getCredentialId).toList());
    }

    @Test
    void refusesRegistrationWithoutALiveCeremonyOfThisUser() throws Exception {
        MFAException missing = assertThrows(MFAException.class,
                () -> service.finishRegistration(session, user, "{}", "key"));
        assertEquals("No WebAuthn registration in progress. Please start over.", missing.getMessage());

        String response = authenticator.register(service.startRegistration(session, user), ORIGIN);
        // The stored value is a timestamp, the separator and the ceremony data; re-encoding it six
        // minutes in the past makes it older than the service accepts.
        String stored = (String) session.getAttribute(REGISTRATION);
        long sixMinutesAgo = System.currentTimeMillis() - 6 * 60_000L;
        session.setAttribute(REGISTRATION, WebAuthnService.encodeCeremony(sixMinutesAgo,
                stored.substring(stored.indexOf(WebAuthnService.CEREMONY_SEPARATOR) + 1)));
        MFAException expired = assertThrows(MFAException.class,
                () -> service.finishRegistration(session, user, response, "key"));
        // An expired ceremony is reported with the same message as a missing one.
        assertEquals(missing.getMessage(), expired.getMessage());

        // The session's ceremony now belongs to a different user, so finishing it for this user is
        // refused with its own message.
        String othersResponse = authenticator.register(service.startRegistration(session, newUser()), ORIGIN);
        MFAException others = assertThrows(MFAException.class,
                () -> service.finishRegistration(session, user, othersResponse, "key"));
        assertEquals("This registration was started for a different user. Please start over.", others.getMessage());
        // None of the refused attempts created a property for the user.
        assertNull(property());
    }

    @Test
    void refusesAnEleventhKey() throws Exception {
        // Ten keys are accepted; the eleventh is refused and the count stays at 10.
        for (int i = 0; i < 10; i++) {
            register(user, "key " + i);
        }
        MFAException refused = assertThrows(MFAException.class, () -> register(user, "one too many"));
        assertTrue(refused.getMessage().contains("maximum number of security keys"), refused.getMessage());
        assertEquals(10, property().getWebAuthnCredentials().size());
    }

    @Test
    void signsInAndStoresTheCounter() throws Exception {
        register(user, "key");
        assertTrue(service.finishAssertion(session, user, assertion(user)));
        WebAuthnCredential stored = property().getWebAuthnCredentials().get(0);
        // The first sign-in stores the key's counter value of 1 and sets the last-used time.
        assertEquals(1, stored.getSignatureCount());
        assertNotNull(stored.getLastUsedAt());
    }

    @Test
    void refusesAnAssertionForAnotherUserOrWithACounterGoingBack() throws Exception {
        WebAuthnCredential credential = register(user, "key");
        // An assertion signed for one user is refused for another, and false is returned rather
        // than an exception.
        assertFalse(service.finishAssertion(session, newUser(), assertion(user)));

        // Raising the stored counter to 100 puts the key's next count below it, so the sign-in is
        // refused and 100 is kept.
        property().updateWebAuthnCredential(credential.getCredentialId(), 100, null);
        assertFalse(service.finishAssertion(session, user, assertion(user)));
        assertEquals(100, property().getWebAuthnCredentials().get(0).getSignatureCount());
    }

    @Test
    void removingAKeyVoidsTheRememberCookie() throws Exception {
        WebAuthnCredential credential = register(user, "key");
        RememberMFAService remember = MFAContext.i().getService(RememberMFAService.class);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The cookie is bound to the property's epoch as it stands before the key is removed.
        remember.issueCookie(new MockHttpServletRequest(), response, user.getId(), property().getOrCreateMfaEpoch());
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(response.getCookies());
        assertTrue(remember.isVerifiedByCookie(request, user));

        // Removal returns true, leaves no key and rotates the epoch, so the earlier cookie no
        // longer verifies.
        assertTrue(property().removeWebAuthnCredential(credential.getCredentialId()));
        assertFalse(property().hasWebAuthn());
        assertFalse(remember.isVerifiedByCookie(request, user));
    }

    @Test
    void rpIdAndOriginsFollowTheConfiguration() throws Exception {
        assertTrue(service.isAvailable());
        assertEquals("localhost", service.resolveRpId());

        // Without a root URL and without an override, there is no relying-party id, so WebAuthn is
        // unavailable and starting a ceremony is refused.
        Jenkins.get().setRootUrl(null);
        assertNull(service.resolveRpId());
        assertFalse(service.isAvailable());
        MFAException unavailable = assertThrows(MFAException.class, () -> service.startRegistration(session, user));
        assertTrue(unavailable.getMessage().startsWith("WebAuthn is not configured"), unavailable.getMessage());

        // The override is trimmed, but with no root URL and no listed origins, no origin is
        // accepted yet.
        config.setWebAuthnRpId(" example.org ");
        assertEquals("example.org", service.resolveRpId());
        MFAException noOrigin = assertThrows(MFAException.class, () -> service.startRegistration(session, user));
        assertTrue(noOrigin.getMessage().startsWith("WebAuthn has no accepted origins"), noOrigin.getMessage());

        config.setWebAuthnAllowedOrigins(List.of("not a url", "HTTPS://example.org:443/login"));
        String response = authenticator.register(service.startRegistration(session, user), "https://example.org");
        assertEquals("key", service.finishRegistration(session, user, response, "key").getName());

        // When WebAuthn is switched off, even sign-in ceremonies are refused, with this exact
        // message.
        config.setAllowWebAuthn(false);
        assertFalse(service.isAvailable());
        MFAException disabled = assertThrows(MFAException.class, () -> service.startAssertion(session, user));
        assertEquals("WebAuthn security keys are disabled in the OpenMFA configuration.", disabled.getMessage());
    }
}
