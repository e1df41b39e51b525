// Stand-in for a browser's security key (a device, not rebuilt here): a software authenticator
// that answers WebAuthn ceremonies with EC P-256 key pairs it makes and keeps in memory.
package stubs.webauthn;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.upokecenter.cbor.CBORObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Register makes a credential and stores it under its random base64url id, and signIn finds it
 * again through the request's allowCredentials, raising its counter before signing; both methods
 * are synchronized because they share the credential map and its counters.
 */
public class SoftwareAuthenticator {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final SecureRandom RANDOM = new SecureRandom();

    /** User present and user verified. */
    private static final int FLAGS_UP_UV = 0x05;

    /** Attested credential data included. */
    private static final int FLAG_AT = 0x40;

    private static final int COORDINATE_BYTES = 32;

    private final Map<String, Credential> credentials = new HashMap<>();

    private static final class Credential {
        private final KeyPair keyPair;
        private final String rpId;
        private final String userHandle;
        private int counter;

        private Credential(KeyPair keyPair, String rpId, String userHandle) {
            this.keyPair = keyPair;
            this.rpId = rpId;
            this.userHandle = userHandle;
        }
    }

    /**
     * Answers {@code navigator.credentials.create()}: makes a new key pair for the relying party
     * and user that the options name, and returns the registration response JSON with a "none"
     * attestation.
     */
    public synchronized String register(String creationOptionsJson, String origin)
            throws GeneralSecurityException, IOException {
        JsonNode options = publicKey(creationOptionsJson);
        String rpId = options.path("rp").path("id").asText();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        Credential credential = new Credential(generator.generateKeyPair(), rpId,
                options.path("user").path("id").asText());
        byte[] credentialId = new byte[32];
        RANDOM.nextBytes(credentialId);
        String id = encode(credentialId);
        credentials.put(id, credential);

        ByteArrayOutputStream attested = new ByteArrayOutputStream();
        attested.write(new byte[16]); // AAGUID, all zero for a "none" attestation
        attested.write(ByteBuffer.allocate(2).putShort((short) credentialId.length).array());
        attested.write(credentialId);
        attested.write(coseKey((ECPublicKey) credential.keyPair.getPublic()));
        // Sets user present and user verified without any user gesture, whereas a real security
        // key waits for a touch or PIN before it answers.
        byte[] authenticatorData = authenticatorData(rpId, FLAGS_UP_UV | FLAG_AT, credential.counter,
                attested.toByteArray());
        CBORObject attestation = CBORObject.NewMap()
                .Add("fmt", "none")
                .Add("attStmt", CBORObject.NewMap())
                .Add("authData", authenticatorData);

        ObjectNode response = MAPPER.createObjectNode();
        response.put("attestationObject", encode(attestation.EncodeToBytes()));
        // The clientDataJSON is built here from the given origin, a step that the browser performs
        // rather than the security key.
        response.put("clientDataJSON", encode(clientData("webauthn.create", options, origin)));
        return credentialJson(id, response);
    }

    /**
     * Answers {@code navigator.credentials.get()}: signs the challenge with a key of this
     * authenticator that the request allows, counting the use up by one.
     */
    public synchronized String signIn(String requestOptionsJson, String origin)
            throws GeneralSecurityException, IOException {
        JsonNode options = publicKey(requestOptionsJson);
        String rpId = options.path("rpId").asText();
        String id = null;
        Credential credential = null;
        // Only the credentials named in allowCredentials are tried, so an empty list ends in the
        // exception below, whereas a real authenticator may pick a discoverable credential it
        // holds for the relying party.
        for (JsonNode allowed : options.path("allowCredentials")) {
            id = allowed.path("id").asText();
            credential = credentials.get(id);
            if (credential != null && credential.rpId.equals(rpId)) {
                break;
            }
            credential = null;
        }
        if (credential == null) {
            throw new IllegalArgumentException("No key of this authenticator is allowed by the request");
        }
        credential.counter++;
        byte[] authenticatorData = authenticatorData(rpId, FLAGS_UP_UV, credential.counter, new byte[0]);
        byte[] clientData = clientData("webauthn.get", options, origin);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(credential.keyPair.getPrivate());
        signer.update(authenticatorData);
        signer.update(MessageDigest.getInstance("SHA-256").digest(clientData));

        ObjectNode response = MAPPER.createObjectNode();
        response.put("authenticatorData", encode(authenticatorData));
        response.put("clientDataJSON", encode(clientData));
        response.put("signature", encode(signer.sign()));
        response.put("userHandle", credential.userHandle);
        return credentialJson(id, response);
    }

    private static JsonNode publicKey(String optionsJson) throws IOException {
        return MAPPER.readTree(optionsJson).path("publicKey");
    }

    private static byte[] authenticatorData(String rpId, int flags, int counter, byte[] attested)
            throws GeneralSecurityException {
        return ByteBuffer.allocate(32 + 1 + 4 + attested.length)
                .put(MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8)))
                .put((byte) flags)
                .putInt(counter)
                .put(attested)
                .array();
    }

    private static byte[] clientData(String type, JsonNode options, String origin) throws IOException {
        ObjectNode clientData = MAPPER.createObjectNode();
        clientData.put("type", type);
        clientData.put("challenge", options.path("challenge").asText());
        clientData.put("origin", origin);
        clientData.put("crossOrigin", false);
        return MAPPER.writeValueAsBytes(clientData);
    }

    /** The public key as a COSE EC2 key: P-256 curve, ES256 algorithm. */
    private static byte[] coseKey(ECPublicKey key) {
        return CBORObject.NewMap()
                .Add(1, 2)
                .Add(3, -7)
                .Add(-1, 1)
                .Add(-2, coordinate(key.getW().getAffineX()))
                .Add(-3, coordinate(key.getW().getAffineY()))
                .EncodeToBytes();
    }

    /** The coordinate as exactly 32 unsigned big-endian bytes. */
    private static byte[] coordinate(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] fixed = new byte[COORDINATE_BYTES];
        int length = Math.min(bytes.length, COORDINATE_BYTES);
        System.arraycopy(bytes, bytes.length - length, fixed, COORDINATE_BYTES - length, length);
        return fixed;
    }

    private static String credentialJson(String id, ObjectNode response) throws IOException {
        ObjectNode credential = MAPPER.createObjectNode();
        credential.put("type", "public-key");
        credential.put("id", id);
        credential.put("rawId", id);
        credential.set("response", response);
        credential.set("clientExtensionResults", MAPPER.createObjectNode());
        return MAPPER.writeValueAsString(credential);
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
