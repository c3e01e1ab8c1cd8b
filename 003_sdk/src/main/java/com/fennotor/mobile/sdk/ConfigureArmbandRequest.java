package com.fennotor.mobile.sdk;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.DeviceRecord;
import com.fennotor.btle.packet.DeviceTime;
import com.fennotor.btle.packet.UserIdentifier;
import com.fennotor.btle.packet.UserInfo;
import com.fennotor.mobile.sdk.model.ArmbandConfiguration;

import org.joda.time.Period;

import rx.Subscriber;

/**
 * Writes the device time, device record, user info and user identifier in one request. The result
 * carries the armband's responses for time, user info and user identifier.
 */
public class ConfigureArmbandRequest extends ArmbandRequest<ArmbandConfiguration> {
    private static final Logger LOG = Logger.getInstance(ConfigureArmbandRequest.class);

    /**
     * UserInfo packet for a write.
     */
    private UserInfo userInfoReq;

    /**
     * DeviceTime packet for a write.
     */
    private DeviceTime deviceTimeReq;

    /**
     * UserIdentifier packet for a write.
     */
    private UserIdentifier userIdReq;
    /**
     * DeviceRecord packet for a write.
     */
    private DeviceRecord deviceRecordReq;


    ConfigureArmbandRequest(PacketRequester packetRequester, Subscriber<? super ArmbandConfiguration> subscriber) {
        super(packetRequester, subscriber);
    }

    /**
     * Set data to write (setting). For each data desired to write initial
     * values must be set.
     *
     * @param userInfo
     * @return This request
     */
    public ConfigureArmbandRequest userInfo(UserInfo userInfo) {
        // Builder-style setters; each returns this request so the calls can be chained before the
        // request runs.
        this.userInfoReq = userInfo;
        return this;
    }

    /**
     * Set data to write (setting). For each data desired to write initial
     * values must be set.
     *
     * @param deviceTime
     * @return This request
     */
    public ConfigureArmbandRequest deviceTime(DeviceTime deviceTime) {
        this.deviceTimeReq = deviceTime;
        return this;
    }

    /**
     * Set data to write (setting). For each data desired to write initial
     * values must be set.
     *
     * @param userId
     * @return This request
     */
    public ConfigureArmbandRequest userId(UserIdentifier userId) {
        this.userIdReq = userId;
        return this;
    }


    @Override
    protected ArmbandConfiguration doRequest() throws GeckoServiceException {
        DeviceTime deviceTime = null;
        LOG.d("Requested DeviceTime:" + deviceTimeReq);

        // Time is written first, so a rejected time stops the request before any of the other
        // packets are written.
        if (deviceTimeReq != null) {
            deviceTime = submitPacket(deviceTimeReq, true);
            LOG.d("Received DeviceTime. :" + deviceTime);
            Period requestedPeriod = Period.minutes(deviceTimeReq.getMinutesSinceEpoch()).withSeconds(deviceTimeReq.getSecondsInMinute());
            Period devicePeriod = Period.minutes(deviceTime.getMinutesSinceEpoch()).withSeconds(deviceTime.getSecondsInMinute());
            int timeGap = requestedPeriod.toStandardSeconds().getSeconds() - devicePeriod.toStandardSeconds().getSeconds();
            LOG.d("Req Period:" + requestedPeriod + "   Device Period:" + devicePeriod + " Time Gap:" + timeGap + " seconds");

            // A time that differs from the requested one is accepted only while the armband
            // reports a time shift in progress. Otherwise the write counts as rejected.
            if (deviceTime.getTimeShiftInProgress() == 0 && timeGap != 0) {
                LOG.d("The armband did not accept our device time. The gap between current time["
                    + deviceTimeReq + "] and the armband device time[" + deviceTime
                    + "] is of:" + timeGap + " seconds");
                throw new UnrecoverableDeviceTimeException(deviceTimeReq, deviceTime);
            }
        } else {
            // With no time to write, the armband must already report itself configured. Its
            // current time is then read back, so the result still holds a DeviceTime.
            LOG.w("No device time was provided to configure the armband");
            UserInfo packet = submitPacket(new UserInfo());
            LOG.d("Is armband configured? " + packet.isConfigured());
            if (!packet.isConfigured()) {
                LOG.w("Device Time is required when armband is not configured");
                throw new GeckoServiceException("Device time is required when configuring the armband.");
            } else {
                deviceTime = submitPacket(new DeviceTime());
            }
        }

        // These writes go out in this order. A failure on one stops the later ones, while the
        // earlier ones have already been sent.
        DeviceRecord deviceRecord = submitPacket(deviceRecordReq, true);
        UserInfo userInfo = submitPacket(userInfoReq, true);
        UserIdentifier userIdentifier = submitPacket(userIdReq, true);
        // The DeviceRecord response is not part of the returned configuration.
        return new ArmbandConfiguration(userInfo, deviceTime, userIdentifier);
    }

    public ConfigureArmbandRequest deviceRecord(DeviceRecord deviceRecordToSet) {
        this.deviceRecordReq = deviceRecordToSet;
        return this;
    }
}
