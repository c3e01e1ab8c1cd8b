package com.fennotor.mobile.sdk;

import com.fennotor.mobile.sdk.model.DerivedDataTick;

import java.util.List;

/**
 * Interface used to deliver results of a Seek Data call
 */
public interface SeekDataReadListener {

    /**
     * Called on the success of a seekData call
     * @param allTicks - All the ticks between the ticks and the latest ticks
     */
    void onSuccess(List<DerivedDataTick> allTicks);

    /**
     * Called on the failure of a seekData operation
     * @param throwable - reason for the error
     */
    void onError(Throwable throwable);

    /**
     * Auto backup callbacks
     **/

    void onAutoBackupStarted();
    /**
     * Auto backup reports its completion and failure here, apart from the onSuccess and onError
     * results of seekData.
     */
    void autoBackupCompleted();
    void autoBackupFailed(Throwable throwable);

}
