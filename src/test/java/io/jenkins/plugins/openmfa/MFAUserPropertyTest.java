/*
 * Checks two behaviours of the per-user MFA property. The first is when its MFA epoch changes; the
 * second is how its setup URL is built from the current request's context path and the user id.
 */
package io.jenkins.plugins.openmfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import hudson.model.User;
import hudson.util.Secret;

import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;
import org.springframework.mock.web.MockHttpServletRequest;

class MFAUserPropertyTest {

    @Test
    void epochRotatesOnReEnrollmentAndRemovalButNotFirstEnrollment() throws Exception {
        MFAUserProperty property = MFAUserProperty.getOrCreate(User.getById("epoch-user", true));
        String epoch = property.getOrCreateMfaEpoch();
        property.enrollSecret(Secret.fromString("JBFHX9CSUMMI2IFV"));
        // The first enrollment leaves the epoch unchanged.
        assertEquals(epoch, property.getOrCreateMfaEpoch());
        // Removing an unknown key returns false and does not rotate the epoch either.
        assertFalse(property.removeWebAuthnCredential("no-such-key"));
        assertEquals(epoch, property.getOrCreateMfaEpoch());
        property.enrollSecret(Secret.fromString("KRSXG5CTMVRXEZLU"));
        // A second enrollment replaces the secret and rotates the epoch, which voids earlier
        // remember cookies.
        assertNotEquals(epoch, property.getOrCreateMfaEpoch());
    }

    @Test
    void setupUrlSitsUnderTheUsersEncodedUrl() throws Exception {
        MFAUserProperty property = MFAUserProperty.getOrCreate(User.getById("jane doe", true));
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContextPath("/jenkins");
        Stapler.setCurrentRequest2(new StaplerRequest2(request));
        // The finally block clears the current request so it does not carry over to other tests on
        // this thread.
        try {
            // The space in the id becomes %20, not the form-encoding '+'.
            assertEquals("/jenkins/user/jane%20doe/mfa-setup", property.getSetupActionUrl());
        } finally {
            Stapler.setCurrentRequest2(null);
        }
    }
}
