/*
 * Checks TOTP verification through an enrolled user property and code generation against published
 * vectors. The window test builds codes for neighbouring 30-second steps with the same Base32 key
 * and expects ±1 step accepted and +2 refused. It also checks that wrong codes and codes that are
 * not six digits are refused.
 */
package io.jenkins.plugins.openmfa.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.User;
import hudson.util.Secret;

import io.jenkins.plugins.openmfa.MFAUserProperty;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.Test;

class TOTPServiceTest {

	private static final String SECRET = "JBFHX9CSUMMI2IFV";

	@Test
	void enrolledSecretAcceptsCodesWithinOneStepOfNow() throws Exception {
		var property = MFAUserProperty.getOrCreate(User.getById("totp-user", true));
		// Before enrollment, every code is refused.
		assertFalse(property.verifyCode("000000"));
		property.enrollSecret(Secret.fromString(SECRET));
		var key = new Base32().decode(SECRET);
		// The step number is the count of whole 30-second periods since the epoch, as the service
		// computes it.
		var step = System.currentTimeMillis() / 30_000L;
		var code = TOTPService.generateCode(key, step);
		assertTrue(property.verifyCode(code));
		// One step back falls inside the window of 1; two steps ahead falls outside it.
		assertTrue(property.verifyCode(TOTPService.generateCode(key, step - 1)));
		assertFalse(property.verifyCode(TOTPService.generateCode(key, step + 2)));
		// Adding one modulo 10^6 always gives a different six-digit code; for example, 999999
		// becomes 000000, zero-padded.
		assertFalse(property.verifyCode(String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000)));
		assertFalse(property.verifyCode(null));
		// Five digits fail the six-digit format check before any HMAC is computed.
		assertFalse(property.verifyCode(code.substring(1)));
		assertFalse(property.verifyCode("12a456"));
	}

	@Test
	void computesTheRfc6238Vectors() {
		// RFC 6238 appendix B, SHA-1 key; the published 8-digit values cut to their last 6 digits.
		var key = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
		// 59 s / 30 is step 1, 1111111109 / 30 is step 37037036, and 2000000000 / 30 is step
		// 66666666.
		assertEquals("287082", TOTPService.generateCode(key, 59L / 30));
		assertEquals("081804", TOTPService.generateCode(key, 1111111109L / 30));
		assertEquals("279037", TOTPService.generateCode(key, 2000000000L / 30));
	}
}
