/*
 * Loads a synthetic firmware image onto the simulated armband through BMLEArmband.loadFirmware. It
 * checks the load status, the progress percentages, the bytes the armband holds and the install
 * results. The FirmwareListener records every callback into thread-safe lists. transfer is
 * completed with the FirmwareTransfer that loadFirmware returns, so onProgressUpdate can cancel
 * it. Each test calls connect() first and may set up the simulated firmware side: a held partial
 * transfer, a dropped chunk or a failing upgrade. It then calls load(), which waits for a load
 * status.
 */
package com.fennotor.mobile.sdk.firmware;

import static com.fennotor.mobile.sdk.ArmbandTestSupport.KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennotor.armband.sim.SimulatedArmband;
import com.fennotor.mobile.sdk.ArmbandTestSupport;
import com.fennotor.mobile.sdk.BMLEArmband;
import com.fennotor.mobile.sdk.BMLEArmbandManager;
import com.fennotor.mobile.sdk.FirmwareTransfer;
import com.fennotor.mobile.sdk.GeckoUtils;
import com.fennotor.mobile.sdk.firmware.FirmwareListener.FirmwareInstallStatus;
import com.fennotor.mobile.sdk.firmware.FirmwareListener.FirmwareLoadStatus;
import com.fennotor.mobile.sdk.model.FirmwareVersion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/** Loading and installing firmware on the simulated armband. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

    /** 16-byte header carrying version 1.2.3, then 410 bytes of data: 26 chunks, the last short. */
    private static final byte[] IMAGE = image();
    /**
     * The image without its 16-byte header, which the armband must end up holding.
     */
    private static final byte[] DATA = Arrays.copyOfRange(IMAGE, 16, IMAGE.length);
    /**
     * Parsed from the image header; loadsImageWithProgress asserts that it is 1.2.3.
     */
    private static final FirmwareVersion VERSION = GeckoUtils.getFirmwareVersion(IMAGE);

    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private final List<FirmwareLoadStatus> loads = new CopyOnWriteArrayList<>();
    private final List<FirmwareInstallStatus> installs = new CopyOnWriteArrayList<>();
    private final CompletableFuture<FirmwareTransfer> transfer = new CompletableFuture<>();
    /**
     * Volatile because the test thread sets it and a listener callback reads it.
     */
    private volatile boolean cancelOnProgress;
    private BMLEArmbandManager manager;
    private SimulatedArmband simulated;
    private BMLEArmband armband;

    private final FirmwareListener listener = new FirmwareListener() {
        public void onProgressUpdate(int percent) {
            progress.add(percent);
            if (cancelOnProgress) {
                // join waits for the future, which load() completes with the transfer handle that
                // loadFirmware returns.
                transfer.join().cancelTransfer();
            }
        }

        public void onLoadComplete(FirmwareVersion version, FirmwareLoadStatus status) {
            // Every load and install callback must carry the version parsed from the image.
            assertEquals(VERSION, version);
            loads.add(status);
        }

        public void onInstallComplete(FirmwareVersion version, FirmwareInstallStatus status) {
            assertEquals(VERSION, version);
            installs.add(status);
        }
    };

    private static byte[] image() {
        byte[] image = new byte[16 + 410];
        // Filler of i*7, wrapped to a byte, so neighbouring bytes differ and a misplaced chunk
        // shows up in the comparison.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        byte[] text = "1.2.3".getBytes(StandardCharsets.US_ASCII);
        // The version text goes into bytes 2 to 6. Byte 7 is then set to 0 and byte 8 to 0xFE.
        System.arraycopy(text, 0, image, 2, text.length);
        image[7] = 0;
        image[8] = (byte) 0xFE;
        return image;
    }

    @After
    public void tearDown() {
        ArmbandTestSupport.stop(manager);
    }

    private void connect() throws Exception {
        manager = ArmbandTestSupport.startManager();
        simulated = ArmbandTestSupport.armband(70007);
        armband = ArmbandTestSupport.connect(manager, simulated, KEY);
    }

    private void load() throws Exception {
        transfer.complete(armband.loadFirmware(IMAGE, VERSION, false, listener));
        // Waits up to 10 s for any load status; each test then checks which status it was.
        assertTrue("load complete", ArmbandTestSupport.await(() -> !loads.isEmpty(), 10000));
    }

    private void assertLoaded() {
        assertEquals(Arrays.asList(FirmwareLoadStatus.SUCCESS), loads);
        byte[] held = simulated.firmware().image();
        // 416 is 26 chunks of 16 bytes, so the held image spans whole chunks. Only the first 410
        // bytes are compared with DATA.
        assertEquals(416, held.length);
        assertArrayEquals(DATA, Arrays.copyOf(held, DATA.length));
    }

    @Test
    public void loadsImageWithProgress() throws Exception {
        connect();
        load();
        assertLoaded();
        assertEquals(Arrays.asList(58, 100), progress);
        assertEquals(new FirmwareVersion(1, 2, 3), VERSION);
    }

    @Test
    public void resumesTransferFromArmbandOffset() throws Exception {
        connect();
        // The armband already holds the first 20 chunks (320 bytes) under this version. The load
        // resumes from there and reports only 100.
        simulated.firmware().holdTransfer(VERSION.toBytes(), Arrays.copyOf(DATA, 20 * 16));
        load();
        assertLoaded();
        assertEquals(Arrays.asList(100), progress);
    }

    @Test
    public void resendsDroppedChunkFromArmbandOffset() throws Exception {
        connect();
        // With chunk 5 dropped, the resend repeats the 58 report before reaching 100.
        simulated.firmware().dropChunk(5);
        load();
        assertLoaded();
        assertEquals(Arrays.asList(58, 58, 100), progress);
    }

    @Test
    public void installsLoadedImage() throws Exception {
        connect();
        load();
        assertTrue(armband.installFirmware());
        assertTrue(ArmbandTestSupport.await(() -> !installs.isEmpty(), 5000));
        assertEquals(Arrays.asList(FirmwareInstallStatus.SUCCESS), installs);
    }

    @Test
    public void installFailsWhenArmbandFailsIt() throws Exception {
        connect();
        simulated.firmware().failUpgrade(true);
        load();
        assertTrue(armband.installFirmware());
        assertTrue(ArmbandTestSupport.await(() -> !installs.isEmpty(), 5000));
        assertEquals(Arrays.asList(FirmwareInstallStatus.FAIL), installs);
    }

    @Test
    public void cancelTransferEndsLoadWithForcedCancel() throws Exception {
        connect();
        cancelOnProgress = true;
        load();
        // await on a constant false just waits 300 ms. That gives any later callbacks time to
        // arrive, so the exact-list assertions below catch extras.
        ArmbandTestSupport.await(() -> false, 300);
        assertEquals(Arrays.asList(FirmwareLoadStatus.FORCED_CANCEL), loads);
        assertEquals(Arrays.asList(58), progress);
        // Cancelled at the first progress report, so the armband holds fewer than the full 416
        // bytes.
        assertTrue(simulated.firmware().image().length < 416);
    }

    @Test
    public void loadWithoutConnectionReportsNoArmband() throws Exception {
        connect();
        simulated.setOnAir(false);
        assertTrue(ArmbandTestSupport.await(() -> !armband.isConnected(), 5000));
        // The status list is checked without waiting, so NO_ARMBAND_CONNECTED must be reported
        // before loadFirmware returns.
        armband.loadFirmware(IMAGE, VERSION, false, listener);
        assertEquals(Arrays.asList(FirmwareLoadStatus.NO_ARMBAND_CONNECTED), loads);
    }
}
