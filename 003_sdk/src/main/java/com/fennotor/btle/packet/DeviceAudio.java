/*
 * Builds or decodes an audio command: a tone code followed by a counted list of notes, each note
 * sent as two u16 values.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * Makes the armband play a tone, or with {@link Tone#USER} the notes sent along (GEC_DEVICE_AUDIO).
 * Payload (2 + 4n bytes): tone u8, note count u8, then per note frequencyHz u16, durationMs u16.
 */
public class DeviceAudio extends Packet {

    /** One note of a user melody. */
    public static class Note {
        private final int frequencyHz;
        private final int durationMs;

        /**
         * @param frequencyHz pitch in hertz, 0 for a rest (0..65535).
         * @param durationMs length in milliseconds (0..65535).
         */
        public Note(int frequencyHz, int durationMs) {
            this.frequencyHz = frequencyHz;
            this.durationMs = durationMs;
        }
    }

    private Tone tone = Tone.BEEP;
    /**
     * Starts empty, so a fresh packet writes a plain beep as just two bytes.
     */
    private Note[] notes = new Note[0];

    public DeviceAudio() {
        super(PacketType.GEC_DEVICE_AUDIO);
    }

    public void setTone(Tone tone) {
        this.tone = tone;
    }

    /**
     * @param notes the melody; null for none.
     */
    public void setNotes(Note[] notes) {
        // The array is cloned, so later changes to the caller's array do not alter the packet; the
        // Note objects themselves are shared, and they have only final fields.
        this.notes = notes == null ? new Note[0] : notes.clone();
    }

    @Override
    void write(ByteBuffer out) {
        Wire.code(out, tone);
        Wire.u8(out, notes.length);
        for (Note note : notes) {
            Wire.u16(out, note.frequencyHz);
            Wire.u16(out, note.durationMs);
        }
    }

    @Override
    void read(ByteBuffer in) {
        tone = Wire.code(in, Tone.values());
        notes = new Note[Wire.u8(in)];
        for (int i = 0; i < notes.length; i++) {
            // Java evaluates arguments left to right, so the first u16 becomes the frequency and
            // the second the duration, matching write.
            notes[i] = new Note(Wire.u16(in), Wire.u16(in));
        }
    }
}
