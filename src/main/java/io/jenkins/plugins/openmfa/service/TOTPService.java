package io.jenkins.plugins.openmfa.service;

import hudson.util.Secret;

import io.jenkins.plugins.openmfa.base.MFAException;
import io.jenkins.plugins.openmfa.base.Service;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Time-based one-time passwords (RFC 6238): HMAC-SHA-1 over the 30-second step, 6 digits. The
 * secret's plain text is the Base32 key that the user's authenticator app holds.
 */
@Service
public class TOTPService {

	private static final String HMAC_ALGORITHM = "HmacSHA1";

	private static final long STEP_MILLIS = 30_000L;

	/** Steps accepted on either side of the current one, for clock drift. */
	private static final int WINDOW = 1;

	static String generateCode(byte[] key, long step) {
		try {
			var mac = Mac.getInstance(HMAC_ALGORITHM);
			mac.init(new SecretKeySpec(key, HMAC_ALGORITHM));
			var hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(step).array());
			// Dynamic truncation: the low nibble of the last byte picks four bytes, sign bit cleared.
			var offset = hash[hash.length - 1] & 0x0f;
			var binary = ByteBuffer.wrap(hash, offset, Integer.BYTES).getInt() & 0x7fffffff;
			return String.format("%06d", binary % 1_000_000);
		}
		catch (GeneralSecurityException e) {
			throw new MFAException("Error computing TOTP code", e);
		}
	}

	public boolean verifyCode(Secret secret, String code) {
		if (code == null || !code.matches("\\d{6}")) {
			return false;
		}
		var key = new Base32().decode(secret.getPlainText());
		// A secret that holds no Base32 at all gives no key, and no code matches it.
		if (key.length == 0) {
			return false;
		}
		var given = code.getBytes(StandardCharsets.US_ASCII);
		var current = System.currentTimeMillis() / STEP_MILLIS;
		for (var step = current - WINDOW; step <= current + WINDOW; step++) {
			if (MessageDigest.isEqual(generateCode(key, step).getBytes(StandardCharsets.US_ASCII), given)) {
				return true;
			}
		}
		return false;
	}
}
