package com.fennotor.mobile.sdk.service;

/**
 * Reports whether an upload or save of data finished or failed.
 */
public interface UploadDataListener {
    /**
     * Upload/Save data finished successfully
     */
    void onUploadSuccessful();

    /**
     * Upload/Save data encountered an error.
     */
    void onUploadError(Exception ex);
}
