/*
 * Writes a partition layout to the armband as one DeviceFileConfig packet built from five sector
 * counts, then hands the armband's reply to the subscriber. setConfigurations has to be called
 * before the request runs. Otherwise every count keeps its default of zero, and zeros are what get
 * written.
 */
package com.fennotor.mobile.sdk;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.DeviceFileConfig;

import rx.Subscriber;

public class ConfigurePartitionsRequest extends ArmbandRequest<DeviceFileConfig> {

    private static final Logger LOG = Logger.getInstance(ConfigurePartitionsRequest.class);
    private int logDataSectors;
    private int sensorDataSectors;
    private int aggregateDataSectors;
    private int algorithmDataSectors;
    private int heartbeatDataSectors;

    public ConfigurePartitionsRequest(PacketRequester packetRequester, Subscriber<? super DeviceFileConfig> subscriber) {
        super(packetRequester, subscriber);
    }

    /**
     * This only stores the counts. Nothing checks their range here, and they go into the packet
     * unchanged.
     */
    public void setConfigurations(int logSectors, int sensorSectors, int aggregateSectors, int algorithmSectors, int heartbeatSectors) {
        this.logDataSectors = logSectors;
        this.sensorDataSectors = sensorSectors;
        this.aggregateDataSectors = aggregateSectors;
        this.algorithmDataSectors = algorithmSectors;
        this.heartbeatDataSectors = heartbeatSectors;
    }

    @Override
    protected DeviceFileConfig doRequest() throws GeckoServiceException {
        LOG.d("Starting a new armband request");
        DeviceFileConfig packet = new DeviceFileConfig();
        packet.setLogDataSectors(logDataSectors);
        packet.setSensorSectors(sensorDataSectors);
        packet.setAggregateSectors(aggregateDataSectors);
        packet.setAlgorithmSectors(algorithmDataSectors);
        packet.setHeartbeatSectors(heartbeatDataSectors);
        // submitPacket(packet, true) sets the same bit again, so the packet is marked as a write
        // either way.
        packet.setHighBit(true);
        DeviceFileConfig deviceFileConfigResponse = submitPacket(packet, true);
        LOG.d("We got the write response for DeviceFileConfig:" + deviceFileConfigResponse);
        // The result is the armband's response packet, not the request, so the caller sees the
        // values the armband actually holds.
        return deviceFileConfigResponse;
    }

}
