package com.fennotor.mobile.sdk.model;

import com.fennotor.btle.packet.EEBins;

/**
 * A wrapper class for the EEBins packet. It makes it easier to work with off-body estimate
 * bins data for a specific hour of the day by mapping that hour onto the matching
 * {@link EEBins} object, each of which covers eight hours.
 *
 */
public class OffBodyEstimateBins  {

    /**
     * Slot i holds hours 8*i to 8*i+7, so the three slots together cover a 24-hour day.
     */
    private final EEBins[] bins = new EEBins[3];

    public OffBodyEstimateBins() {
        bins[0] = new EEBins();
        bins[0].setOffset(0);

        bins[1] = new EEBins();
        bins[1].setOffset(8);

        bins[2] = new EEBins();
        bins[2].setOffset(16);
    }

    /**
     * Use this constructor to create an object with initial bins already set. Each bin is
     * placed according to its offset; a slot with no bin given starts empty.
     *
     * @param initialBins The current set of bins that should be used when initializing these. This
     *                    array cannot exceed 3 in length or an error will be thrown.
     */
    public OffBodyEstimateBins(EEBins[] initialBins) {
        this();
        if (initialBins.length > 3) {
            throw new IllegalArgumentException("The maximum amount of bins allowed is 3.");
        }
        for (EEBins bin : initialBins) {
            // An offset of 0, 8 or 16 maps to slot 0, 1 or 2. A later bin with the same slot
            // replaces an earlier one.
            int binIndex = bin.getOffset() / 8;
            bins[binIndex] = bin;
        }
    }

    public void setBin(int hour, double value) {
        if ((hour < 0) || (hour > 23)) {
            throw new IllegalArgumentException("Hour must be an integer in the following range: [0,23]");
        }
        // For example, hour 19 goes to slot 2 (19 / 8) at position 3 (19 % 8).
        int index = hour / 8;
        int hourOfInterest = hour % 8;
        bins[index].putBin(hourOfInterest, value);
    }

    public double getBin(int hour) {
        int index = hour / 8;
        int hourOfInterest = hour % 8;
        return bins[index].getBin(hourOfInterest);
    }

    /**
     * Gives direct access to the underlying bin packets.
     *
     * @return An array of EEBins objects used by this object.
     */
    public EEBins[] getBins() {
        // This returns the live array, so changes made through it affect this object.
        return bins;
    }



}
