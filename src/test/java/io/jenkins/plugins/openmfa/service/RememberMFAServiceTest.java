/*
 * Checks the remember-browser service at two levels. At the cookie level it covers path, lifetime,
 * the per-user check, switching off with 0 hours and voiding by epoch rotation. At the token level
 * it covers expiry, a changed field, an extra field and a missing epoch.
 */
package io.jenkins.plugins.openmfa.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.User;

import io.jenkins.plugins.openmfa.MFAGlobalConfiguration;
import io.jenkins.plugins.openmfa.MFAUserProperty;
import io.jenkins.plugins.openmfa.base.MFAContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class RememberMFAServiceTest {

	private final RememberMFAService service = MFAContext.i().getService(RememberMFAService.class);

	@BeforeEach
	void enable() {
		// Each test starts at 12 hours, because one test sets the value to 0 partway through.
		MFAGlobalConfiguration.get().setRememberMfaHours(12);
	}

	@Test
	void issuedCookieVerifiesForItsUserUntilTheEpochRotates() throws Exception {
		var user = User.getById("remember-user", true);
		var property = MFAUserProperty.getOrCreate(user);
		// The other user also gets a property, so the later refusal comes from the cookie naming a
		// different user, not from a missing property.
		MFAUserProperty.getOrCreate(User.getById("remember-other", true));
		var issuing = new MockHttpServletRequest();
		issuing.setContextPath("/jenkins");
		var response = new MockHttpServletResponse();
		service.issueCookie(issuing, response, user.getId(), property.getOrCreateMfaEpoch());
		var cookie = response.getCookie("openmfa-remember");
		// The cookie path follows the issuing request's context path.
		assertEquals("/jenkins", cookie.getPath());
		// 12 hours × 3600 gives a max age of 43200 seconds.
		assertEquals(12 * 3600, cookie.getMaxAge());

		var request = new MockHttpServletRequest();
		request.setCookies(cookie);
		assertTrue(service.isVerifiedByCookie(request, user));
		assertFalse(service.isVerifiedByCookie(request, User.getById("remember-other", false)));
		MFAGlobalConfiguration.get().setRememberMfaHours(0);
		// With 0 hours the check refuses even a cookie that was valid a moment before.
		assertFalse(service.isVerifiedByCookie(request, user));
		MFAGlobalConfiguration.get().setRememberMfaHours(12);
		// Rotating the epoch makes the cookie's stored epoch stale.
		property.rotateMfaEpoch();
		assertFalse(service.isVerifiedByCookie(request, user));
	}

	@Test
	void tokenFailsWhenExpiredTamperedOrWithoutEpoch() {
		var now = System.currentTimeMillis();
		var token = service.createTokenValue("bob", "epoch", now + 1000);
		assertTrue(service.isValidTokenValue(token, "bob", "epoch", now));
		// Expiry is exclusive: at exactly the expiry time the token is already refused.
		assertFalse(service.isValidTokenValue(token, "bob", "epoch", now + 1000));
		var parts = token.split(":");
		// The token has three colon-separated parts; moving the expiry to now + 5000 without
		// re-signing fails the check.
		assertFalse(service.isValidTokenValue(parts[0] + ":" + (now + 5000) + ":" + parts[2], "bob", "epoch", now));
		// A token with a fourth part is refused.
		assertFalse(service.isValidTokenValue(token + ":extra", "bob", "epoch", now));
		// A null epoch never validates, even with an otherwise matching token.
		assertFalse(service.isValidTokenValue(token, "bob", null, now));
	}
}
