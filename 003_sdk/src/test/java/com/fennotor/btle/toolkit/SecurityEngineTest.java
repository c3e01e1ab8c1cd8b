/*
 * Exercises SecurityEngine's handshake and framing by pairing the static phone engine with
 * standalone armband engines built from the same nonces, so only the key decides whether they
 * agree.
 */
package com.fennotor.btle.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fennotor.btle.packet.SecurityAuthenticate;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class SecurityEngineTest {

    /**
     * JUnit builds a new test object for each test method, so every test gets its own random key
     * and nonces.
     */
    private final byte[] key = SecurityEngine.generatePairingKey();
    private final byte[] phoneNonce = SecurityEngine.generatePairingKey();
    private final byte[] bandNonce = SecurityEngine.generatePairingKey();

    @After
    public void shutdown() {
        // Drops the static engine after every test so none leaks into the next.
        SecurityEngine.shutdown();
    }

    /** The phone's engine checks the token of an armband engine built from armbandKey. */
    private boolean authenticate(byte[] armbandKey) {
        SecurityEngine.warmUp(key, phoneNonce, bandNonce);
        SecurityAuthenticate reply = new SecurityAuthenticate();
        // The armband engine shares both nonces, so its token matches exactly when armbandKey
        // equals the phone's key.
        reply.setPayload(new SecurityEngine(armbandKey, phoneNonce, bandNonce).getAuthToken());
        return SecurityEngine.getInstance().initialize(reply);
    }

    @Test
    public void enginesWithTheSameKeyAgree() throws Exception {
        assertTrue(authenticate(key));
        SecurityEngine phone = SecurityEngine.getInstance();
        assertTrue(SecurityEngine.isInitialized() && phone.isEncryptionEnabled() && phone.isDecryptionEnabled());

        SecurityEngine armband = new SecurityEngine(key, phoneNonce, bandNonce);
        byte[] frame = {0x05, 0x10, 0x02, 0x01, 0x02, 0x33, 0x44};
        byte[] encrypted = phone.encrypt(frame);
        // Decrypting with a separately built engine shows that both derive the same session key;
        // the 7-byte frame travels as a 32-byte value.
        assertArrayEquals(frame, armband.decrypt(encrypted));
        assertArrayEquals(frame, phone.decrypt(armband.encrypt(frame)));
        assertFalse(Arrays.equals(encrypted, phone.encrypt(frame))); // fresh IV every time
    }

    @Test
    public void anotherKeyFailsAuthentication() {
        assertFalse(authenticate(SecurityEngine.generatePairingKey()));
        assertFalse(SecurityEngine.isInitialized() || SecurityEngine.getInstance().isEncryptionEnabled());
        // A rejected token leaves the engine waiting rather than resetting or initializing it.
        assertEquals(SecurityEngine.SecurityEngineState.WAITING_FOR_AUTH_TOKEN,
                SecurityEngine.getInstance().getEngineState());
    }

    @Test
    public void garbledValuesAreRefused() throws Exception {
        // This engine is never initialized, yet encrypt and decrypt run, since neither checks the
        // state.
        SecurityEngine engine = new SecurityEngine(new byte[16], new byte[16], new byte[16]);
        byte[] encrypted = engine.encrypt(new byte[] {1, 2, 3});
        byte[] noise = new byte[32];
        Arrays.fill(noise, (byte) 0x5A);
        // Each value fails a different way. 31 bytes is not a multiple of 16, and 16 bytes is only
        // an IV. The 32 noise bytes pass the length check and reach the cipher, and null is
        // refused outright.
        for (byte[] value : new byte[][] {Arrays.copyOf(encrypted, 31), Arrays.copyOf(encrypted, 16), noise, null}) {
            assertThrows(PacketUnmarshalException.class, () -> engine.decrypt(value));
        }
    }
}
