/*
 * Adapts the WebAuthn credentials stored on Jenkins users' MFA properties to the Yubico
 * CredentialRepository interface. Credential ids and COSE public keys are stored as Base64-URL
 * strings. decode turns them into ByteArray and drops empty or unreadable ones, and
 * toRegisteredCredential combines them with the user handle and signature count. Because handles
 * are one-way SHA-256 digests of user ids, the reverse lookup hashes candidate ids until one
 * matches, trying the scoped user before scanning all users. Lookups compare each stored id string
 * with the requested id re-encoded as Base64-URL.
 */
package io.jenkins.plugins.openmfa.service;

import com.yubico.webauthn.CredentialRepository;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;
import com.yubico.webauthn.data.exception.Base64UrlException;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import hudson.model.User;

import io.jenkins.plugins.openmfa.MFAUserProperty;
import io.jenkins.plugins.openmfa.base.MFAException;
import io.jenkins.plugins.openmfa.service.model.WebAuthnCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.java.Log;

/**
 * {@link CredentialRepository} backed by the WebAuthn credentials stored on Jenkins users'
 * {@link MFAUserProperty}s. The {@code userHandle} of a Jenkins user is the
 * {@link #DIGEST_ALGORITHM} digest of its user id.
 */
@Log
class UserPropertyCredentialRepository implements CredentialRepository {

	private static final String DIGEST_ALGORITHM = "SHA-256";

	/** Stable {@link ByteArray} for the given Jenkins user-id; constant across registration &amp; assertion. */
	@NonNull
	static ByteArray userHandle(@NonNull String userId) {
		try {
			// SHA-256 gives a fixed 32-byte handle whatever the length of the id.
			var digest = MessageDigest.getInstance(DIGEST_ALGORITHM)
				.digest(userId.getBytes(StandardCharsets.UTF_8));
			return new ByteArray(digest);
		}
		catch (NoSuchAlgorithmException e) {
			throw new MFAException(DIGEST_ALGORITHM + " is unavailable in this JVM", e);
		}
	}

	@CheckForNull
	private static ByteArray decode(@Nullable String base64Url) {
		// A null return makes callers skip the credential instead of failing.
		if (base64Url == null || base64Url.isEmpty()) {
			return null;
		}
		try {
			return ByteArray.fromBase64Url(base64Url);
		}
		catch (Base64UrlException e) {
			// Logs the bad value and skips it, so one corrupt credential does not break lookups
			// for the others.
			log.warning("Ignoring WebAuthn credential with unreadable base64url: " + e);
			return null;
		}
	}

	@NonNull
	private static List<WebAuthnCredential> storedCredentials(@Nullable User user) {
		var property = MFAUserProperty.forUser(user);
		return property == null ? List.of() : property.getWebAuthnCredentials();
	}

	@CheckForNull
	private static RegisteredCredential toRegisteredCredential(WebAuthnCredential credential, ByteArray userHandle) {
		var credId = decode(credential.getCredentialId());
		var publicKey = decode(credential.getPublicKeyCose());
		// Both the id and the key are required, and a credential missing either one is left out.
		if (credId == null || publicKey == null) {
			return null;
		}
		return RegisteredCredential.builder()
			.credentialId(credId)
			.userHandle(userHandle)
			.publicKeyCose(publicKey)
			.signatureCount(credential.getSignatureCount())
			.build();
	}

	/**
	 * Optional Jenkins user that {@link #getUsernameForUserHandle(ByteArray)} checks first;
	 * {@code null} when the repository is unscoped.
	 */
	@CheckForNull
	private final User scopedUser;

	UserPropertyCredentialRepository(@Nullable User scopedUser) {
		this.scopedUser = scopedUser;
	}

	@Override
	public Set<PublicKeyCredentialDescriptor> getCredentialIdsForUsername(String username) {
		// LinkedHashSet keeps the stored order and drops duplicate ids.
		var ids = new LinkedHashSet<PublicKeyCredentialDescriptor>();
		// The false flag looks the user up without creating one.
		for (var credential : storedCredentials(User.getById(username, false))) {
			var credId = decode(credential.getCredentialId());
			if (credId != null) {
				ids.add(PublicKeyCredentialDescriptor.builder().id(credId).build());
			}
		}
		return ids;
	}

	@Override
	public Optional<ByteArray> getUserHandleForUsername(String username) {
		// Always present, even for unknown usernames, because the handle is computed from the name
		// alone.
		return Optional.of(userHandle(username));
	}

	/**
	 * Inverse lookup: the scoped user (when the repository was built with one) is tried
	 * directly first, then all users are scanned.
	 */
	@Override
	public Optional<String> getUsernameForUserHandle(ByteArray userHandle) {
		// Checking the scoped user first avoids hashing every user id in the common case.
		if (scopedUser != null && userHandle(scopedUser.getId()).equals(userHandle)) {
			return Optional.of(scopedUser.getId());
		}
		// Otherwise it hashes each user id in turn and returns the first match, so the cost grows
		// with the number of users.
		for (var user : User.getAll()) {
			if (userHandle(user.getId()).equals(userHandle)) {
				return Optional.of(user.getId());
			}
		}
		return Optional.empty();
	}

	@Override
	public Optional<RegisteredCredential> lookup(ByteArray credentialId, ByteArray userHandle) {
		// Ids are matched as strings, so stored ids must use exactly the encoding that
		// getBase64Url produces.
		var wanted = credentialId.getBase64Url();
		// Takes the first stored credential with the id. If its fields cannot be decoded, map
		// yields empty.
		return getUsernameForUserHandle(userHandle)
			.flatMap(username -> storedCredentials(User.getById(username, false)).stream()
				.filter(c -> wanted.equals(c.getCredentialId()))
				.findFirst()
				.map(c -> toRegisteredCredential(c, userHandle)));
	}

	@Override
	public Set<RegisteredCredential> lookupAll(ByteArray credentialId) {
		// Scans every user, so the same credential id stored under several users yields one entry
		// for each.
		var matches = new LinkedHashSet<RegisteredCredential>();
		var wanted = credentialId.getBase64Url();
		for (var user : User.getAll()) {
			// The handle is computed once per user and not once per credential.
			var handle = userHandle(user.getId());
			for (var credential : storedCredentials(user)) {
				if (wanted.equals(credential.getCredentialId())) {
					var registered = toRegisteredCredential(credential, handle);
					if (registered != null) {
						matches.add(registered);
					}
				}
			}
		}
		return matches;
	}
}
