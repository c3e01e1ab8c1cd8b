/*
 * Turns a pairing key and two handshake nonces into an AES session key, lets the armband prove it
 * holds the same key through a short HMAC token, and then wraps frames with AES-CBC under a fresh
 * IV each time. The constructor derives the key and leaves the engine waiting. initialize moves it
 * to INITIALIZED only when the armband's token matches, and the enable queries read that state.
 * encrypt and decrypt do not read the state, so they work as soon as the engine is built. A
 * volatile static slot holds the phone's engine from warmUp until shutdown.
 */
package com.fennotor.btle.toolkit;

import com.fennotor.btle.packet.SecurityAuthenticate;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the frames exchanged with an armband once both sides proved they hold the
 * same pairing key.
 * <p>
 * Handshake: the phone sends its nonce, the armband answers with its own. Both sides then build an
 * engine from the pairing key and the two nonces; the session key is the first 16 bytes of
 * HmacSHA256(pairingKey, phoneNonce || bandNonce). The armband answers the phone's AUTH request
 * with its {@link #getAuthToken() auth token}; {@link #initialize(SecurityAuthenticate)} compares
 * it with the phone's own token, and only then is encryption enabled.
 * <p>
 * Encrypted value: a random 16-byte IV followed by AES/CBC/PKCS5Padding of the whole frame under
 * the session key.
 * <p>
 * The phone keeps one engine, reached through {@link #getInstance()}: {@link #warmUp} creates it
 * and {@link #shutdown()} drops it. The simulated armband builds its own with the constructor.
 */
public class SecurityEngine {

    /**
     * Progress of the handshake.
     */
    public enum SecurityEngineState {
        /** No session key yet. */
        NOT_INITIALIZED,
        /** Session key derived; the armband's auth token has not been checked yet. */
        WAITING_FOR_AUTH_TOKEN,
        /** The armband proved the same key; frames are encrypted and decrypted. */
        INITIALIZED
    }

    /**
     * Also sizes generatePairingKey, so pairing keys and nonces made here are 16 bytes, the same
     * as the AES-128 session key.
     */
    private static final int KEY_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    /**
     * 15 of the 32 HMAC bytes; a reply of any other length fails the comparison in initialize.
     */
    private static final int AUTH_TOKEN_LENGTH = 15;
    /**
     * US-ASCII keeps the label bytes, and with them every token, independent of the platform's
     * default charset.
     */
    private static final byte[] AUTH_LABEL = "AUTH".getBytes(StandardCharsets.US_ASCII);
    private static final String HMAC = "HmacSHA256";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile SecurityEngine instance;

    private final SecretKeySpec sessionKey;
    /**
     * Volatile so a state set by initialize is seen by threads that read it through the queries;
     * only the constructor and initialize write it, so it never leaves INITIALIZED.
     */
    private volatile SecurityEngineState state = SecurityEngineState.NOT_INITIALIZED;

    /**
     * Derives the session key; the engine then waits for the armband's auth token.
     *
     * @param pairingKey the pairing key shared by phone and armband
     * @param phoneNonce the nonce the phone sent
     * @param bandNonce  the nonce the armband answered with
     * @throws IllegalArgumentException if an argument is null or the pairing key is empty
     */
    public SecurityEngine(byte[] pairingKey, byte[] phoneNonce, byte[] bandNonce) {
        // Empty nonces pass this check; an empty pairing key is refused because SecretKeySpec,
        // used by hmac, rejects empty keys.
        if (pairingKey == null || pairingKey.length == 0 || phoneNonce == null || bandNonce == null) {
            throw new IllegalArgumentException("A pairing key and both nonces are required.");
        }
        // The phone nonce comes first; swapping the nonces changes the HMAC input and so the
        // session key, and the token check then fails. Two 16-byte nonces make a 32-byte input.
        byte[] nonces = new byte[phoneNonce.length + bandNonce.length];
        System.arraycopy(phoneNonce, 0, nonces, 0, phoneNonce.length);
        System.arraycopy(bandNonce, 0, nonces, phoneNonce.length, bandNonce.length);
        // HmacSHA256 gives 32 bytes, and copyOf keeps the first 16.
        sessionKey = new SecretKeySpec(Arrays.copyOf(hmac(pairingKey, nonces), KEY_LENGTH), "AES");
        state = SecurityEngineState.WAITING_FOR_AUTH_TOKEN;
    }

    /**
     * @return 16 random bytes, used for pairing keys and nonces
     */
    public static byte[] generatePairingKey() {
        byte[] key = new byte[KEY_LENGTH];
        RANDOM.nextBytes(key);
        return key;
    }

    /**
     * Replaces the phone's engine by a new one for this pairing key and these nonces.
     */
    public static void warmUp(byte[] pairingKey, byte[] phoneNonce, byte[] bandNonce) {
        instance = new SecurityEngine(pairingKey, phoneNonce, bandNonce);
    }

    /**
     * @return the phone's engine, or null before warmUp and after shutdown
     */
    public static SecurityEngine getInstance() {
        return instance;
    }

    /**
     * Drops the phone's engine; later frames are neither encrypted nor decrypted.
     */
    public static void shutdown() {
        instance = null;
    }

    /**
     * @return true if the phone's engine exists and the armband's auth token was accepted
     */
    public static boolean isInitialized() {
        // Reads the volatile field once, so a shutdown between the null test and the state read
        // cannot cause a NullPointerException.
        SecurityEngine engine = instance;
        return engine != null && engine.state == SecurityEngineState.INITIALIZED;
    }

    public SecurityEngineState getEngineState() {
        return state;
    }

    /**
     * @return the token that proves the session key: the first 15 bytes of
     *         HmacSHA256(sessionKey, "AUTH")
     */
    public byte[] getAuthToken() {
        // Keyed by the session key, so the token also depends on both nonces; it is recomputed on
        // every call.
        return Arrays.copyOf(hmac(sessionKey.getEncoded(), AUTH_LABEL), AUTH_TOKEN_LENGTH);
    }

    /**
     * Checks the armband's answer to the AUTH request.
     *
     * @param reply the armband's SecurityAuthenticate
     * @return true, and encryption enabled, if its payload equals this engine's auth token; false
     *         otherwise, leaving the state as it was
     */
    public boolean initialize(SecurityAuthenticate reply) {
        if (reply == null || reply.getPayload() == null) {
            return false;
        }
        // isEqual does not stop at the first differing byte. On a mismatch the state stays
        // WAITING_FOR_AUTH_TOKEN, so a later reply can still succeed.
        if (MessageDigest.isEqual(getAuthToken(), reply.getPayload())) {
            state = SecurityEngineState.INITIALIZED;
            return true;
        }
        return false;
    }

    public boolean isEncryptionEnabled() {
        return state == SecurityEngineState.INITIALIZED;
    }

    public boolean isDecryptionEnabled() {
        return state == SecurityEngineState.INITIALIZED;
    }

    /**
     * @param frame a marshalled frame
     * @return a fresh random IV followed by the encrypted frame
     * @throws PacketMarshalException if the frame is null or cannot be encrypted
     */
    public byte[] encrypt(byte[] frame) throws PacketMarshalException {
        if (frame == null) {
            throw new PacketMarshalException("Nothing to encrypt.");
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            // A new Cipher per call, because a Cipher holds per-operation state and is not
            // thread-safe. PKCS5 adds 1 to 16 bytes: a 7-byte or an empty frame yields 16
            // ciphertext bytes and a 32-byte value, and a 16-byte frame yields a 48-byte value.
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(frame);
            byte[] value = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, value, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, value, IV_LENGTH, encrypted.length);
            return value;
        } catch (GeneralSecurityException e) {
            throw new PacketMarshalException("Unable to encrypt the frame.", e);
        }
    }

    /**
     * @param value an IV followed by an encrypted frame, as encrypt returns it
     * @return the frame
     * @throws PacketUnmarshalException if the value is not an encrypted frame of this session
     */
    public byte[] decrypt(byte[] value) throws PacketUnmarshalException {
        // Every value encrypt produces is the IV plus at least one block, so it is a multiple of
        // 16 and at least 32 long; other lengths are refused before any cipher work. For example,
        // 31 bytes fails the multiple test and 16 bytes fails the minimum.
        if (value == null || value.length < 2 * IV_LENGTH || value.length % IV_LENGTH != 0) {
            throw new PacketUnmarshalException("Not an encrypted frame: wrong length.");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(value, 0, IV_LENGTH));
            // The cipher runs over the bytes after the IV; padding or key failures surface as
            // PacketUnmarshalException.
            return cipher.doFinal(value, IV_LENGTH, value.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new PacketUnmarshalException("Unable to decrypt the value.", e);
        }
    }

    @Override
    public String toString() {
        return "SecurityEngine[" + state + "]";
    }

    /**
     * A new Mac per call keeps this helper free of shared state. Wrapping the checked exception
     * spares the constructor and getAuthToken a throws clause.
     */
    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(key, HMAC));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is part of every Java and Android platform.
            throw new IllegalStateException(HMAC + " is not available.", e);
        }
    }
}
