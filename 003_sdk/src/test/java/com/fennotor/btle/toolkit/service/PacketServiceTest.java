/*
 * Checks the protocol 1.0 packet service end to end. It covers requests marshalled by the service
 * and read back, frames built by hand as the armband sends them, frames and field values it must
 * refuse, and which protocol strings the factory accepts. Hand-built frames come from frame(), so
 * the wire layout is pinned independently of the marshalling code. JUnit creates a new instance
 * for each test, so flags set on service in one test never reach another.
 */
package com.fennotor.btle.toolkit.service;

import com.fennotor.btle.packet.AlgorithmType2;
import com.fennotor.btle.packet.Gender;
import com.fennotor.btle.packet.MinuteStatus;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.Partition;
import com.fennotor.btle.packet.RadioTiming;
import com.fennotor.btle.packet.SecurityAuthenticate;
import com.fennotor.btle.packet.SecurityCommandType;
import com.fennotor.btle.packet.SecurityPacket;
import com.fennotor.btle.packet.UploadRequest;
import com.fennotor.btle.packet.UserInfo;
import com.fennotor.btle.toolkit.CRCUtils;
import com.fennotor.btle.toolkit.PacketMarshalException;
import com.fennotor.btle.toolkit.PacketUnmarshalException;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.*;

public class PacketServiceTest {

    private final PacketService service = ToolkitFactory.getPacketService("1.0");

    /** Builds a frame by hand from the documented format: type, flags, length, payload, CRC16. */
    private static byte[] frame(int typeByte, byte[] payload) {
        // Five bytes beyond the payload: three header bytes and a two-byte CRC. An empty payload
        // gives a 5-byte frame, and the 14-byte end marker below gives 19.
        ByteBuffer frame = ByteBuffer.allocate(payload.length + 5);
        // The flags byte is always 0 here. The length is cast to a byte, so a payload above 255
        // bytes would not be described correctly.
        frame.put((byte) typeByte).put((byte) 0).put((byte) payload.length).put(payload);
        // The CRC covers the header and payload only, the first payload.length + 3 bytes. putShort
        // writes it big-endian, ByteBuffer's default order.
        frame.putShort((short) CRCUtils.calculate(Arrays.copyOf(frame.array(), payload.length + 3)));
        return frame.array();
    }

    /**
     * Flags set with setFlags(1) and then addFlags(16) must appear together as 17 in the second
     * byte of the frame. setHighBit must set bit 7 of the type byte, giving 0x80 | 0x0E.
     */
    @Test
    public void roundTripsRequestsWithTheServiceFlags() throws Exception {
        service.setFlags(1);
        service.addFlags(16);
        SecurityAuthenticate auth = new SecurityAuthenticate();
        auth.setPayload(new byte[15]);
        auth.setHighBit(true);
        byte[] authFrame = service.marshal(auth);
        assertEquals(0x80 | 0x0E, authFrame[0] & 0xFF);
        assertEquals(17, authFrame[1]);
        SecurityPacket authBack = (SecurityPacket) service.unmarshal(authFrame);
        assertTrue(authBack instanceof SecurityAuthenticate);
        assertEquals(SecurityCommandType.GEC_SECURITY_AUTH, authBack.getCommand());
        assertArrayEquals(new byte[15], authBack.getPayload());
        assertFalse(authBack.isEncryptionEnabled());
        // The unmarshalled packet keeps the exact bytes it was read from, flags and high bit
        // included, so getBytes equals the marshalled frame.
        assertArrayEquals(authFrame, authBack.getBytes());

        UserInfo info = new UserInfo();
        info.setMassInKg(72.35);
        info.setGender(Gender.FEMALE);
        info.setBirthDay(31000);
        info.setVigorousThreshold(6.2);
        info.setEnableEcgSensor(true);
        // Doubles are compared within 1e-9, so 72.35 and 6.2 must survive the encoding without
        // visible rounding.
        UserInfo infoBack = (UserInfo) service.unmarshal(service.marshal(info));
        assertEquals(72.35, infoBack.getMassInKg(), 1e-9);
        assertEquals(Gender.FEMALE, infoBack.getGender());
        assertEquals(31000, infoBack.getBirthDay());
        assertEquals(6.2, infoBack.getVigorousThreshold(), 1e-9);
        // The smoker flag was never set, so it must come back false while the ECG flag comes back
        // true.
        assertTrue(infoBack.isEnableEcgSensor() && !infoBack.isSmoker());

        UploadRequest request = new UploadRequest();
        request.setPartition(Partition.Algorithm);
        request.setStartRecordNumberRequested(40);
        request.setNumRecordsRequested(60);
        UploadRequest requestBack = (UploadRequest) service.unmarshal(service.marshal(request));
        assertEquals(40, requestBack.getStartRecordNumberRequested());
        assertEquals(60, requestBack.getNumRecordsRequested());
    }

    /**
     * These frames are built by hand rather than by marshal, so the test shows the service reads
     * what the armband sends, not only its own output.
     */
    @Test
    public void readsArmbandFramesAndKeepsTheirBytes() throws Exception {
        // End marker: partition Algorithm(2), next record 100, 60 requested, not in progress, CRC sum -5.
        byte[] endMarker = frame(0x19, ByteBuffer.allocate(14).put((byte) 2).putInt(100).putInt(60)
                .put((byte) 0).putInt(-5).array());
        // The payload is 1 + 4 + 4 + 1 + 4 = 14 bytes. The asserts show the first int reaching
        // getNextRecordToSend and the last int reaching the CRC sum.
        UploadRequest end = (UploadRequest) service.unmarshal(endMarker);
        assertEquals(0, end.getUploadInProgress());
        assertEquals(100, end.getNextRecordToSend());
        assertEquals(-5, end.getSumOfCRCForUploadedBlock());
        assertArrayEquals(endMarker, end.getBytes());

        // A GEC_ALG_2 record streamed from a partition (high bit) with two minutes.
        byte[] minutes = ByteBuffer.allocate(21).putInt(1000).put((byte) 2)
                .put(new byte[]{1, 2, 0, 50, 0x01, (byte) 0xF4, 0, 30})
                .put(new byte[8]).array();
        // The payload is 21 bytes: a four-byte 1000, a byte 2 and sixteen more. With the high bit
        // set, the type byte is 0xC9.
        byte[] record = frame(0x80 | 0x49, minutes);
        Packet packet = service.unmarshal(record);
        AlgorithmType2 alg = (AlgorithmType2) packet;
        assertEquals(1000, alg.getMinutesSinceEpoch());
        assertEquals(MinuteStatus.GEC_MIN_ISVALID, alg.getMinutes().get(0).getMinuteStatus());
        assertEquals(50, alg.getMinutes().get(0).getSteps());
        assertEquals(5.0, alg.getMinutes().get(0).getkCalories(), 1e-9);
        // The payload holds 1000 only once, so the second minute's 1001 is derived from the record
        // start as 1000 + 1.
        assertEquals(1001, alg.getMinutes().get(1).getMinutesSinceEpoch());
        assertTrue((packet.getBytes()[0] & 0xFF) > 127);
        // Only the CRC of the kept bytes is compared with that of the input, not the whole array.
        assertEquals(CRCUtils.calculate(record), CRCUtils.calculate(packet.getBytes()));
    }

    @Test
    public void refusesBrokenFramesAndUnencodableFields() throws Exception {
        // A marshalled default UploadRequest is the base for the first two bad frames.
        byte[] good = service.marshal(new UploadRequest());
        byte[] corrupted = good.clone();
        // Flipping one bit at index 5, past the three header bytes, leaves the stored CRC stale.
        corrupted[5] ^= 0x01;
        // The bad inputs, in order: a CRC mismatch; a frame one byte short; type 0x7F with no
        // payload; type 0x19 with 3 payload bytes, where the end marker above has 14; type 0x0E
        // with 1 byte, where the auth payload above has 15; and null.
        byte[][] bad = {corrupted, Arrays.copyOf(good, good.length - 1), frame(0x7F, new byte[0]),
                frame(0x19, new byte[3]), frame(0x0E, new byte[]{9}), null};
        for (byte[] frame : bad) {
            try {
                // Only PacketUnmarshalException counts as a refusal. Any other exception escapes
                // the try and fails the test.
                service.unmarshal(frame);
                fail("accepted " + Arrays.toString(frame));
            } catch (PacketUnmarshalException expected) {
                // refused as it should be
            }
        }
        RadioTiming timing = new RadioTiming();
        // 70000 exceeds 65535, the largest unsigned 16-bit value, so marshal must throw.
        timing.setTimeout(70000);
        try {
            service.marshal(timing);
            fail("marshalled a timeout beyond 16 bits");
        } catch (PacketMarshalException expected) {
            // refused as it should be
        }
    }

    /**
     * The factory must accept a protocol whose major part is 1, with surrounding spaces ignored,
     * as " 1.2.3 " shows. Null, an empty or non-numeric string and any other major version must
     * raise IllegalArgumentException.
     */
    @Test
    public void factoryAcceptsOnlyProtocolMajorOne() {
        assertNotNull(ToolkitFactory.getPacketService("1"));
        assertNotNull(ToolkitFactory.getPacketService(" 1.2.3 "));
        for (String protocol : new String[]{null, "2.0", "", "abc", "0.9"}) {
            try {
                ToolkitFactory.getPacketService(protocol);
                fail("accepted protocol " + protocol);
            } catch (IllegalArgumentException expected) {
                // refused as it should be
            }
        }
    }
}
