/*
 * Issues, reads, checks and clears a signed "openmfa-remember" cookie that lets a user count as
 * MFA-verified until it expires. issueCookie builds the value through createTokenValue, which
 * joins the encoded username and expiry and appends an HMAC from sign. isVerifiedByCookie finds
 * the cookie and checks it with isValidTokenValue against the user's current mfaEpoch, so both
 * paths must use the same username and epoch. isVerifiedByCookie checks isEnabled, but issueCookie
 * does not. shouldRemember separately reports whether the login came from a remember-me login or
 * the request carries a "remember-me" cookie.
 */
package io.jenkins.plugins.openmfa.service;

import hudson.model.User;

import io.jenkins.plugins.openmfa.MFAGlobalConfiguration;
import io.jenkins.plugins.openmfa.MFAUserProperty;
import io.jenkins.plugins.openmfa.base.MFAException;
import io.jenkins.plugins.openmfa.base.Service;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.java.Log;

import org.springframework.security.authentication.RememberMeAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Optional "trust this browser for N hours after MFA" feature.
 *
 * <p>Enabled when {@link MFAGlobalConfiguration#getRememberMfaHours()} is &gt; 0. The cookie
 * value is {@code Base64Url(username) + ":" + expiryEpochMillis}, suffixed with {@code :} and a
 * Base64-Url-encoded HMAC-SHA-256 signature of that payload plus the user's {@code mfaEpoch},
 * keyed with the global key from {@link MFAGlobalConfiguration#getOrCreateRememberMfaKey}.
 * Because the {@code mfaEpoch} is part of the signed message, changing it invalidates
 * previously issued cookies.</p>
 */
@Log
@Service
public class RememberMFAService {

	private static final String HMAC_ALGORITHM = "HmacSHA256";

	/**
	 * A token has three parts: the encoded username, the expiry and the signature. Neither
	 * Base64-URL nor decimal digits contain ':', so a well-formed value splits into exactly three.
	 */
	private static final int TOKEN_PARTS = 3;

	private static final String SEPARATOR = ":";

	private String cookiePath(HttpServletRequest request) {
		var contextPath = request.getContextPath();
		// An empty or null context path means the app runs at the root, so the cookie falls back
		// to "/". clearCookie must compute the same path, or the browser will not delete the
		// cookie.
		return contextPath == null || contextPath.isEmpty() ? "/" : contextPath;
	}

	/**
	 * Uses the URL-safe alphabet without padding, so parts contain no '+', '/' or '=' and never
	 * the ':' separator.
	 */
	private String encode(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private Optional<String> findCookie(HttpServletRequest request) {
		var cookies = request.getCookies();
		if (cookies == null) {
			return Optional.empty();
		}
		for (var cookie : cookies) {
			// The first cookie with this name wins. A cookie whose value is null yields empty
			// instead of a null string.
			if ("openmfa-remember".equals(cookie.getName())) {
				return Optional.ofNullable(cookie.getValue());
			}
		}
		return Optional.empty();
	}

	private byte[] sign(String payload, String mfaEpoch) {
		try {
			// mfaEpoch is signed but never put in the cookie, so a token only verifies while the
			// user's epoch is unchanged.
			var signingMessage = payload + SEPARATOR + mfaEpoch;
			var key = MFAGlobalConfiguration.get().getOrCreateRememberMfaKey();
			var mac = Mac.getInstance(HMAC_ALGORITHM);
			// The key is read on every call, so replacing the global key makes every cookie
			// already issued fail verification.
			mac.init(new SecretKeySpec(key.getPlainText().getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
			return mac.doFinal(signingMessage.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e) {
			// Any failure, such as a missing algorithm or a bad key, is rethrown unchecked, so
			// validation can also throw instead of returning false.
			throw new MFAException("Error signing remember-MFA token", e);
		}
	}

	public void clearCookie(HttpServletRequest request, HttpServletResponse response) {
		// Deletion sends the same name, flags and path with max age 0, which tells the browser to
		// drop the stored cookie.
		var cookie = new Cookie("openmfa-remember", "");
		cookie.setHttpOnly(true);
		cookie.setSecure(request.isSecure());
		cookie.setPath(cookiePath(request));
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}

	/**
	 * Example: username "bob" with expiry 5000 gives "Ym9i:5000:" followed by the encoded 32-byte
	 * HMAC.
	 */
	public String createTokenValue(String username, String mfaEpoch, long expiryEpochMillis) {
		var payload = encode(username.getBytes(StandardCharsets.UTF_8)) + SEPARATOR + expiryEpochMillis;
		return payload + SEPARATOR + encode(sign(payload, mfaEpoch));
	}

	public boolean isEnabled() {
		return MFAGlobalConfiguration.get().getRememberMfaHours() > 0;
	}

	/**
	 * Checks run in order from cheapest to costliest: presence, shape, expiry, username, and then
	 * the signature that is recomputed last.
	 */
	public boolean isValidTokenValue(String tokenValue, String username, String mfaEpoch, long nowMillis) {
		if (tokenValue == null || tokenValue.isEmpty() || mfaEpoch == null) {
			return false;
		}

		// A limit of -1 keeps trailing empty strings, so "a:5000:" still has three parts. Its
		// empty signature then fails the final comparison.
		var parts = tokenValue.split(SEPARATOR, -1);
		if (parts.length != TOKEN_PARTS) {
			return false;
		}

		long expiry;
		try {
			expiry = Long.parseLong(parts[1]);
		}
		catch (NumberFormatException e) {
			return false;
		}
		// An expiry equal to nowMillis already counts as expired.
		if (expiry <= nowMillis) {
			log.fine(() -> "Remember-MFA token expired for user: " + username);
			return false;
		}

		var expectedEncodedUsername = encode(username.getBytes(StandardCharsets.UTF_8));
		// Comparing the encoded forms binds the token to one user, so another user's valid cookie
		// is rejected.
		if (!parts[0].equals(expectedEncodedUsername)) {
			return false;
		}

		// Recomputes the MAC over the payload exactly as received, so any change to the username
		// or expiry changes the expected signature.
		var expectedMac = sign(parts[0] + SEPARATOR + parts[1], mfaEpoch);
		byte[] actualMac;
		try {
			actualMac = Base64.getUrlDecoder().decode(parts[2]);
		}
		catch (IllegalArgumentException e) {
			return false;
		}
		// MessageDigest.isEqual returns false when lengths differ, so a truncated signature fails.
		return MessageDigest.isEqual(expectedMac, actualMac);
	}

	public boolean isVerifiedByCookie(HttpServletRequest request, User user) {
		if (!isEnabled()) {
			return false;
		}
		// Users without an MFA property are never verified by cookie.
		var property = MFAUserProperty.forUser(user);
		if (property == null) {
			return false;
		}
		// Passes the user id as the username, so the cookie must have been issued with that id. A
		// missing cookie gives false.
		return findCookie(request)
			.map(value -> isValidTokenValue(value, user.getId(), property.getOrCreateMfaEpoch(), System.currentTimeMillis()))
			.orElse(false);
	}

	public void issueCookie(HttpServletRequest request, HttpServletResponse response, String username, String mfaEpoch) {
		var hours = MFAGlobalConfiguration.get().getRememberMfaHours();
		// Example: 12 hours gives now + 43,200,000 ms. The long literal keeps the multiplication
		// in long arithmetic.
		var expiry = System.currentTimeMillis() + hours * 3_600_000L;
		var cookie = new Cookie("openmfa-remember", createTokenValue(username, mfaEpoch, expiry));
		cookie.setHttpOnly(true);
		cookie.setSecure(request.isSecure());
		cookie.setPath(cookiePath(request));
		// Max age is in seconds, so 12 hours gives 43,200 and the browser lifetime matches the
		// signed expiry.
		cookie.setMaxAge(hours * 60 * 60);
		response.addCookie(cookie);
		log.fine(() -> "Issued remember-MFA cookie for user: " + username);
	}

	/**
	 * True if the current authentication is a Spring RememberMeAuthenticationToken. Otherwise it
	 * checks only that a "remember-me" cookie is present and ignores its value.
	 */
	public boolean shouldRemember(HttpServletRequest request) {
		var auth = SecurityContextHolder.getContext().getAuthentication();
		if (auth instanceof RememberMeAuthenticationToken) {
			return true;
		}
		var cookies = request.getCookies();
		if (cookies == null) {
			return false;
		}
		for (var cookie : cookies) {
			if ("remember-me".equals(cookie.getName())) {
				return true;
			}
		}
		return false;
	}
}
