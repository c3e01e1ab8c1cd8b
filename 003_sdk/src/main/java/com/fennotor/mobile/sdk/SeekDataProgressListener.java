package com.fennotor.mobile.sdk;

/**
 * Implement this interface to get progress notifications during a Seek Data read
 */
public interface SeekDataProgressListener {
    /**
     * Called repeatedly during a read; fileIndex says which file the percentage is for.
     */
    void notifyProgress(int fileIndex, int percentComplete);
}
