/*
 * Snapshot of an armband's clock, status and identity, built in one step from three packets. The
 * constructor copies each packet through its own private setter. A null packet leaves its group of
 * fields at Java defaults (0, false or null), so getters never fail but may report zeros. The
 * fields have only getters, so nothing changes after construction; firmware and protocol versions
 * are wrapped in FirmwareVersion and CommunicationsProtocol objects.
 */
package com.fennotor.mobile.sdk.model;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.DeviceInfo;
import com.fennotor.btle.packet.DeviceStatus;
import com.fennotor.btle.packet.DeviceTime;
import com.fennotor.btle.toolkit.DeviceTimeUtil;

import org.joda.time.DateTime;

public class ArmbandInfo
{
  private static final Logger LOG = Logger.getInstance(ArmbandInfo.class);

  private int batteryStatus;
  private int memoryStatus;
  private boolean onBody;
  private boolean configured;
  private boolean charging;
  private boolean cradlePowered;
  /**
   * System time in millis when the snapshot was built, taken after the packets are copied.
   */
  private final long createdTime;
  private DateTime armbandTimestamp;

  /**
   * Next timezone change in two forms: a DateTime converted by DeviceTimeUtil, and the packet's
   * raw int kept alongside its next offset.
   */
  private DateTime nextTimezoneChange;
  private int iNextTimezoneOffset;
  private int iNextTimezoneChange;

  // DeviceInfo
  private long serialNumber;
  private int productCode;
  private int boardSeries;
  private long capabilities;
  private int memorySize;
  private FirmwareVersion firmwareVersion;
  private CommunicationsProtocol communicationsProtocol;

  /**
   * Any argument may be null; the matching setter then skips its whole group.
   */
  public ArmbandInfo(final DeviceTime deviceTime, final DeviceInfo deviceInfo, final DeviceStatus deviceStatus)
  {
    setDeviceTime(deviceTime);
    setDeviceStatus(deviceStatus);
    setDeviceInfo(deviceInfo);
    createdTime = System.currentTimeMillis();
  }
  
  /**
   * Logs the raw timezone values before converting them. armbandTimestamp is derived from the
   * whole packet, while the next change is converted from its int alone.
   */
  private void setDeviceTime(final DeviceTime deviceTime)
  {
    if (deviceTime != null) {
      LOG.d("Device time info from armband: ");
      LOG.d("Next timezone offset: " + deviceTime.getNextTimezoneOffset());
      LOG.d("Next timezone change (mins after epoch): " + deviceTime.getNextTimezoneChange());

      armbandTimestamp = DeviceTimeUtil.getDateTime(deviceTime);
      nextTimezoneChange = DeviceTimeUtil.getDateTime(deviceTime.getNextTimezoneChange());
      iNextTimezoneOffset = deviceTime.getNextTimezoneOffset();
      iNextTimezoneChange = deviceTime.getNextTimezoneChange();
    }
  }

  /**
   * Combines the three firmware fields into one FirmwareVersion; for major 1, minor 2 and build 3,
   * getFirmwareVersion().toString() gives 01.02.03.
   */
  private void setDeviceInfo(final DeviceInfo deviceInfo)
  {
    if (deviceInfo != null)
    {
      this.serialNumber = deviceInfo.getSerialNumber();
      this.productCode = deviceInfo.getProductCode();
      this.boardSeries = deviceInfo.getBoardSeries();
      this.firmwareVersion = new FirmwareVersion(
          deviceInfo.getFirmwareVersionMajor(),
          deviceInfo.getFirmwareVersionMinor(),
          deviceInfo.getFirmwareBuild()
      );
      this.capabilities = deviceInfo.getCapabilities();
      this.memorySize = deviceInfo.getMemorySize();
    }
  }

  /**
   * Besides the status flags, takes the communications protocol major and minor version from the
   * status packet rather than the info packet.
   */
  private void setDeviceStatus(final DeviceStatus deviceStatus)
  {
    if (deviceStatus != null)
    {
      this.batteryStatus = deviceStatus.getBatteryStatus();
      this.memoryStatus = deviceStatus.getMemoryStatus();
      this.onBody = deviceStatus.isOnBody();
      this.configured = deviceStatus.isConfigured();
      this.charging = deviceStatus.isCharging();
      this.cradlePowered = deviceStatus.isCradlePowered();
      this.communicationsProtocol = new CommunicationsProtocol(
          deviceStatus.getCommProtocolVersionMajor(),
          deviceStatus.getCommProtocolVersionMinor()
      );
    }
  }

  public int getBatteryStatus()
  {
    return batteryStatus;
  }

  public int getMemoryStatus()
  {
    return memoryStatus;
  }

  public boolean isOnBody()
  {
    return onBody;
  }

  public boolean isConfigured()
  {
    return configured;
  }

  public boolean isCharging()
  {
    return charging;
  }

  public boolean isCradlePowered()
  {
    return cradlePowered;
  }

  public DateTime getArmbandTimestamp()
  {
    return armbandTimestamp;
  }

  public long getSerialNumber()
  {
    return serialNumber;
  }

  public int getProductCode()
  {
    return productCode;
  }

  public int getBoardSeries()
  {
    return boardSeries;
  }

  public long getCapabilities()
  {
    return capabilities;
  }

  public int getMemorySize()
  {
    return memorySize;
  }

  public FirmwareVersion getFirmwareVersion()
  {
    return firmwareVersion;
  }

  public CommunicationsProtocol getCommunicationsProtocol()
  {
    return communicationsProtocol;
  }

  public DateTime getNextTimezoneChange() 
  {
    return nextTimezoneChange;
  }
  
  public int getNextTimezoneOffset() 
  {
    return iNextTimezoneOffset;
  }

  /**
   * Raw next-change value exactly as the packet gave it; getNextTimezoneChange returns the
   * converted DateTime form.
   */
  public int getNextTimezoneChangeMinutes() 
  {
    return iNextTimezoneChange;
  }

  /**
   * Lists the status, protocol, timestamp and device info fields; the timezone fields and
   * createdTime are left out.
   */
  @Override
  public String toString()
  {
    return "ArmbandInfo{" +
        "batteryStatus=" + batteryStatus +
        ", memoryStatus=" + memoryStatus +
        ", onBody=" + onBody +
        ", configured=" + configured +
        ", charging=" + charging +
        ", cradlePowered=" + cradlePowered +
        ", communicationsProtocol=" + communicationsProtocol +
        ", armbandTimestamp=" + armbandTimestamp +
        ", serialNumber=" + serialNumber +
        ", productCode=" + productCode +
        ", boardSeries=" + boardSeries +
        ", firmwareVersion=" + firmwareVersion +
        ", capabilities=" + capabilities +
        ", memorySize=" + memorySize +
        '}';
  }
}
