/*
 * Serializable IR device record; irType indexes IrOperation.DEVICE_TYPE, and DeviceNo fills the
 * frame's device bytes.
 */
package com.quateria.aicontrol.HB1682;

import java.io.Serializable;

public class IrDevice implements Serializable {
    public byte irType;
    public short DeviceNo;
    public String irName;
    public String groupName;
}
