/*
 * Decodes and encodes an armband event with its minute stamp; the event kind decides whether one
 * extra byte, the device mode of a pipe-open, follows.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * Something that happened on the armband (GEC_DEVICE_EVENT): a button press, a pipe opening, an
 * off-body change. Pushed live and stored as a record in the partitions.
 * Payload (5 or 6 bytes): minutesSinceEpoch s32, eventDetail u8, and for
 * GEC_EVENT_INFO_PIPEOPEN the device mode u8.
 */
public class DeviceEvent extends Packet implements Timestamped {

    private int minutesSinceEpoch;
    private EventDetail eventDetail;
    private PipeOpenPayload eventPayload;

    public DeviceEvent() {
        super(PacketType.GEC_DEVICE_EVENT);
    }

    @Override
    public int getMinutesSinceEpoch() {
        return minutesSinceEpoch;
    }

    public EventDetail getEventDetail() {
        return eventDetail;
    }

    /**
     * @return a {@link PipeOpenPayload} for pipe-open events, else null.
     */
    public Object getEventPayload() {
        return eventPayload;
    }

    @Override
    void write(ByteBuffer out) {
        out.putInt(getMinutesSinceEpoch());
        Wire.code(out, getEventDetail());
        // Write decides on the extra byte from whether a payload is present, while read decides
        // from the event kind, so the two must agree for a record to round-trip.
        if (eventPayload != null) {
            Wire.code(out, eventPayload.getDeviceMode());
        }
    }

    @Override
    void read(ByteBuffer in) {
        minutesSinceEpoch = in.getInt();
        eventDetail = Wire.code(in, EventDetail.values());
        // Other event kinds end after five bytes and leave the payload null.
        eventPayload = eventDetail == EventDetail.GEC_EVENT_INFO_PIPEOPEN
                ? new PipeOpenPayload(Wire.code(in, PipeOpenPayload.DeviceMode.values())) : null;
    }
}
