/*
 * Mutable three-part firmware version that converts to and from dotted text and packs into three
 * bytes; equality and hashing use all three parts.
 */
package com.fennotor.mobile.sdk.model;

import java.nio.ByteBuffer;
import java.util.StringTokenizer;

public class FirmwareVersion {

  private int firmwareVersionMajor;
  private int firmwareVersionMinor;
  private int firmwareBuild;

  public FirmwareVersion(int firmwareVersionMajor, int firmwareVersionMinor, int firmwareBuild) {
    this.firmwareVersionMajor = firmwareVersionMajor;
    this.firmwareVersionMinor = firmwareVersionMinor;
    this.firmwareBuild = firmwareBuild;
  }

  public int getFirmwareVersionMajor() {
    return firmwareVersionMajor;
  }

  public void setFirmwareVersionMajor(int firmwareVersionMajor) {
    this.firmwareVersionMajor = firmwareVersionMajor;
  }

  public int getFirmwareVersionMinor() {
    return firmwareVersionMinor;
  }

  public void setFirmwareVersionMinor(int firmwareVersionMinor) {
    this.firmwareVersionMinor = firmwareVersionMinor;
  }

  public int getFirmwareBuild() {
    return firmwareBuild;
  }

  public void setFirmwareBuild(int firmwareBuild) {
    this.firmwareBuild = firmwareBuild;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FirmwareVersion that = (FirmwareVersion) o;

    if (firmwareBuild != that.firmwareBuild) return false;
    if (firmwareVersionMajor != that.firmwareVersionMajor) return false;
    if (firmwareVersionMinor != that.firmwareVersionMinor) return false;

    return true;
  }

  /**
   * For version 1.2.3 the hash is (1*31+2)*31+3 = 1026. Setters change it, so don't mutate an
   * instance while it is a hash key.
   */
  @Override
  public int hashCode() {
    int result = firmwareVersionMajor;
    result = 31 * result + firmwareVersionMinor;
    result = 31 * result + firmwareBuild;
    return result;
  }

  @Override
  public String toString() {
    // Pads each part to two digits, so 1, 2, 3 gives 01.02.03; values of 100 or more print all
    // their digits.
    return String.format("%02d.%02d.%02d", firmwareVersionMajor, firmwareVersionMinor, firmwareBuild);
  }

  /**
   * Keeps only the low 8 bits of each part, so a build of 300 is written as 44.
   */
  public byte[] toBytes() {
    ByteBuffer byteBuffer = ByteBuffer.allocate(3);
    byteBuffer
        .put((byte) firmwareVersionMajor)
        .put((byte) firmwareVersionMinor)
        .put((byte) firmwareBuild);
    return byteBuffer.array();
  }

  /**
   * Reads the first three dot-separated tokens as decimal, so 01.02.03 gives 1, 2, 3 and extra
   * tokens are ignored. Fewer than three tokens throw NoSuchElementException, and non-numeric
   * parts throw NumberFormatException.
   */
  public static FirmwareVersion parseInboundFirmwareVersion(String inboundFirmwareVersion) {
    StringTokenizer tokenizer = new StringTokenizer(inboundFirmwareVersion, ".");

    return new FirmwareVersion(Integer.valueOf(tokenizer.nextToken()), Integer.valueOf(tokenizer.nextToken()), Integer.valueOf(tokenizer.nextToken()));
  }
}
