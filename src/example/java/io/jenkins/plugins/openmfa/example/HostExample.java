/*
 * Runs the plug-in's main flows from the command line. It sets the Jenkins root URL and the global
 * MFA settings, attaches a new MFA property to a user, and then uses that property with the
 * services from MFAContext. In turn it enrolls a TOTP secret, checks a code, registers a software
 * security key, signs in with it, and issues and rechecks a remember cookie. The Stapler current
 * request is set before the setup URL is read and cleared at the end. Each step prints its result.
 */
package io.jenkins.plugins.openmfa.example;

import hudson.ExtensionList;
import hudson.model.User;
import hudson.util.Secret;

import io.jenkins.plugins.openmfa.MFAGlobalConfiguration;
import io.jenkins.plugins.openmfa.MFAUserProperty;
import io.jenkins.plugins.openmfa.MFAUserPropertyDescriptor;
import io.jenkins.plugins.openmfa.base.MFAContext;
import io.jenkins.plugins.openmfa.service.RememberMFAService;
import io.jenkins.plugins.openmfa.service.WebAuthnService;
import io.jenkins.plugins.openmfa.service.model.UserInfo;
import io.jenkins.plugins.openmfa.service.model.WebAuthnCredential;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import stubs.webauthn.SoftwareAuthenticator;

/**
 * Plays Jenkins for the plug-in: configures it, gives a user the MFA property, then drives the
 * plug-in's services as its pages would. Arguments: user id, Base32 TOTP secret, the current code
 * for that secret, and a name for a security key.
 */
public final class HostExample {

    /**
     * The root URL is this value plus a slash, and the security key signs its responses for this
     * same origin, so WebAuthn sees matching values.
     */
    private static final String ORIGIN = "http://localhost:8080";

    public static void main(String[] args) throws Exception {
        // With any other argument count it exits with status 2 before anything is configured.
        if (args.length != 4) {
            System.err.println("Arguments: USER_ID BASE32_SECRET CURRENT_CODE KEY_NAME");
            System.exit(2);
        }
        String userId = args[0];
        String code = args[2];

        // 1. as Jenkins would
        Jenkins.get().setRootUrl(ORIGIN + "/");
        MFAGlobalConfiguration config = MFAGlobalConfiguration.get();
        config.setAllowWebAuthn(true);
        config.setRememberMfaHours(12);
        // Passing true creates the user when no user with that id exists yet.
        User user = User.getById(userId, true);
        MFAUserPropertyDescriptor descriptor = ExtensionList.lookupSingleton(MFAUserPropertyDescriptor.class);
        // The descriptor builds the property, and the property is attached to the user before any
        // MFA step runs.
        MFAUserProperty property = descriptor.newInstance(user);
        user.addProperty(property);
        System.out.println("User property: " + descriptor.getDisplayName()
                + " (category " + descriptor.getUserPropertyCategory().getDisplayName() + ")");
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContextPath("/jenkins");
        // The setup URL is built from this request's context path, so a user "jane doe" gets
        // /jenkins/user/jane%20doe/mfa-setup.
        Stapler.setCurrentRequest2(new StaplerRequest2(request));
        System.out.println("Setup page: " + property.getSetupActionUrl());

        // 2. as the plug-in's pages would
        property.enrollSecret(Secret.fromString(args[1]));
        // A code is accepted when it matches the enrolled secret within one 30-second step either
        // side of now.
        System.out.println("TOTP code " + code + ": " + (property.verifyCode(code) ? "accepted" : "refused"));

        WebAuthnService webAuthn = MFAContext.i().getService(WebAuthnService.class);
        SoftwareAuthenticator securityKey = new SoftwareAuthenticator();
        // One session carries each ceremony from its start call to its finish call, so every start
        // and finish pair must share it.
        MockHttpSession session = new MockHttpSession();
        // The key answers the registration options for ORIGIN, and finishRegistration stores the
        // resulting credential under the name given as the fourth argument.
        String registration = securityKey.register(webAuthn.startRegistration(session, user), ORIGIN);
        WebAuthnCredential credential = webAuthn.finishRegistration(session, user, registration, args[3]);
        System.out.println("Registered security key: " + credential.getName());
        String assertion = securityKey.signIn(webAuthn.startAssertion(session, user), ORIGIN);
        // The credential registered above is the only one, so index 0 is that credential; after
        // this first sign-in its count reads 1.
        System.out.println("Signed in with it: " + webAuthn.finishAssertion(session, user, assertion)
                + ", signature count " + property.getWebAuthnCredentials().get(0).getSignatureCount());

        RememberMFAService remember = MFAContext.i().getService(RememberMFAService.class);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The cookie is tied to the user id and the current MFA epoch, and lasts the 12 hours
        // configured above.
        remember.issueCookie(request, response, user.getId(), property.getOrCreateMfaEpoch());
        MockHttpServletRequest nextRequest = new MockHttpServletRequest();
        // The response's cookies are replayed on a new request, as a browser would send them back.
        nextRequest.setCookies(response.getCookies());
        System.out.println("Remembered browser verified: " + remember.isVerifiedByCookie(nextRequest, user));
        // Removing a key rotates the MFA epoch, so the second check below prints false.
        property.removeWebAuthnCredential(credential.getCredentialId());
        System.out.println("After removing the key, remembered browser verified: "
                + remember.isVerifiedByCookie(nextRequest, user));

        // 3. the user's row
        UserInfo info = new UserInfo(user.getId(), user.getDisplayName(), property.isEnabled(),
                property.getWebAuthnCredentials());
        System.out.println("User " + info.getUserId() + ": MFA " + info.getStatusText() + ", "
                + info.getWebAuthnKeyCount() + " security key(s)");
        // Clearing the request keeps it from staying attached to this thread.
        Stapler.setCurrentRequest2(null);
    }
}
