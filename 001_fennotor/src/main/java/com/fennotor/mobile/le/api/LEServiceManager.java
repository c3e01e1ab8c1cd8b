package com.fennotor.mobile.le.api;

import android.content.Context;
import android.os.Message;

import com.fennotor.android.utils.Logger;
import com.fennotor.mobile.le.bus.BusProvider;
import com.fennotor.mobile.le.bus.ServiceManageInitializedEvent;
import com.fennotor.mobile.le.bus.ServiceManageNotInitializedEvent;

/**
 * Manages the connection to the {@link LEService} similarly to how a {@link android.content.ServiceConnection} would,
 * without requiring a binding.
 *<p>
 * This is appropriate for situations when:
 *
 *   <ol>
 *     <li>The desired {@link LEService} is the activity itself.</li>
 *     <li>The {@link LEService} is instantiated by an entity different than the
 *         calling context.</li>
 *   </ol>
 */
public class LEServiceManager {

    private final static Logger LOG = Logger.getInstance(LEServiceManager.class);

    /**
     * Possible states of the Service
     */
    enum ServiceState {
        NOT_INITIALIZED, INITIALIZING, INITIALIZED, DEVICE_NOT_SUPPORTED
    }

    protected LEService service;
    private ServiceState serviceState = ServiceState.NOT_INITIALIZED;
    protected Context applicationContext;

    public LEServiceManager(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Repeated calls after INITIALIZED re-post the ready event rather than create a new service.
     * Calls during INITIALIZING do nothing.
     */
    public synchronized void initialize() {

        switch (serviceState) {
            case DEVICE_NOT_SUPPORTED:
                LOG.i("This device is not supported.");
                break;
            case NOT_INITIALIZED:
                LOG.i("Attempting bind process to LE service.");
                initializeService(BluetoothSupport.discoverLEService());
                break;
            case INITIALIZED:
                notifyServiceListener();
                break;
            case INITIALIZING:
                LOG.i("Device is already being initialized.");
                break;
            default:
                LOG.i("Unknown device state.");
                break;
        }
    }

    /**
     * Initializes an LEService.
     *
     * @param serviceClass the Class to initialize from.
     */
    private void initializeService(Class<? extends LEService> serviceClass) {
        if (serviceClass == null) {
            LOG.i("This device does not appear to support LE, or we have not yet wrapped the " +
                    "available SDK.");
            return;
        }
        // instantiate a LEService from the class, then initialize it;
        // the caller is notified once the service reports it is ready
        serviceState = ServiceState.INITIALIZING;
        LOG.i("Initializing LE service class: " + serviceClass.getSimpleName());
        try {
            // The service class needs a public constructor taking a Context. Without it the catch
            // below puts the state back to NOT_INITIALIZED.
            service = serviceClass.getConstructor(Context.class).newInstance(applicationContext);
            // Added before init(), so the ready message cannot arrive unheard.
            service.addDataHandler(new DataHandler() {
                @Override
                public void handleMessage(Message msg, boolean encrypted) {
                    int msgWhat = msg.what;

                    switch (msgWhat) {
                        case LEMessage.MSG_SERVICE_READY:
                            serviceState = ServiceState.INITIALIZED;
                            LOG.d("The LE service is now ready for use (scans, connects, etc).");
                            notifyServiceListener();
                            // A one-shot handler: later ready messages post nothing more.
                            service.removeDataHandler(this);
                            break;
                    }
                }
            });

            LOG.i("Instantiation of the service was successful.  Beginning service initialization");
            service.init();
        } catch (Exception e) {
            LOG.e(e, "Failed to instantiate an instance of " + serviceClass);
            // Any failure, including one thrown from init(), returns to NOT_INITIALIZED so
            // initialize() can try again.
            serviceState = ServiceState.NOT_INITIALIZED;
        }
    }

    public synchronized void shutdown() {
        // we should only be handling this if we're in the INITIALIZED state.
        // if that's the case, and we have a valid instance of a LEService, unregister, and null
        if (serviceState == ServiceState.INITIALIZED && service != null) {
            reset();
        } else {
            LOG.i("No binding has been made to the LE service.");
        }
    }

    /**
     * Unregister the service and null the reference.
     */
    private void reset() {
        if (service != null) {
            try {
                // Scanning stops before the app is unregistered. The finally block unregisters
                // even when scan throws.
                service.scan(false);
            } catch (GattNotInitializedException e) {
                LOG.w(e, "Service was not null, yet the GATT was not initialized.");
            } finally {
                service.unregisterApp();
            }
        }
        service = null;
        serviceState = ServiceState.NOT_INITIALIZED;
    }

    /**
     * Reports that the service is ready, not that a device is connected.
     */
    public boolean isConnected() {
        return serviceState == ServiceState.INITIALIZED;
    }

    /**
     * Determines if the device supports one of the known LE services.
     *
     * @return true if a supported LE service was found
     */
    public boolean isDeviceSupported() {
        // Runs discovery again on every call and leaves the state unchanged.
        return BluetoothSupport.discoverLEService() != null;
    }

    /**
     * Notify any subscribers on the bus about the state of the service.
     */
    private void notifyServiceListener() {
        // INITIALIZING and DEVICE_NOT_SUPPORTED post no event.
        switch (serviceState) {
            case NOT_INITIALIZED:
                BusProvider.getInstance().post(new ServiceManageNotInitializedEvent(
                        this));
                break;
            case INITIALIZED:
                BusProvider.getInstance().post(new ServiceManageInitializedEvent(service));
                break;
            default:
                break;
        }
    }
}
