/*
 * Builds nine-byte IR command frames for one IrDevice. A constructor or the setters fix the
 * device's type index and number. BuildIrCom then packs a header, the CMD_URC_INDEX command, a
 * length, the group code looked up from DEVICE_TYPE, the device number low byte first, and the
 * given button code. It ends the frame with a one-byte additive checksum and an end byte.
 */
package com.quateria.aicontrol.HB1682;

public class IrOperation
{
    /**
     * The group codes run 0 to 6, but DEVICE_TYPE orders them differently, so irType index 0 maps
     * to C_ATV_DEVICE (3) and index 2 maps to C_ARC_DEVICE (6).
     */
    public static final byte C_AUX_DEVICE   = 0;
    public static final byte C_DVB_DEVICE   = 1;
    public static final byte C_STB_DEVICE   = 2;
    public static final byte C_ATV_DEVICE   = 3;
    public static final byte C_CTV_DEVICE   = 4;
    public static final byte C_DVD_DEVICE   = 5;
    public static final byte C_ARC_DEVICE   = 6;

    // Device Group Type definition
    public static byte [] DEVICE_TYPE = {C_ATV_DEVICE,C_CTV_DEVICE,C_ARC_DEVICE,C_STB_DEVICE,C_DVB_DEVICE,C_AUX_DEVICE,C_DVD_DEVICE};

    private final byte irHeader = (byte)0x16;
    private final byte URC_Data_Length = (byte) 0x04;
    private final byte ARC_Data_Length = (byte) 0x10;
    private final byte irEND = (byte)0x08;

    public static byte CMD_URC_INDEX       = (byte) 0x01;
    public static byte CMD_ARC_INDEX       = (byte) 0x02;
    public static byte CMD_URC_FID         = (byte) 0x03;
    public static byte CMD_ARC_FID         = (byte) 0x04;
    public static byte CMD_FILE_DATA       = (byte) 0x05;
    public static byte CMD_LEN_START       = (byte) 0x06;
    public static byte CMD_LEN_DATA        = (byte) 0x07;
    public static byte CMD_ARC_VAR			= (byte) 0x0A;
    public static byte CMD_IRIC_VER        = (byte) 0x08;
    public static byte CMD_ARC_LEN_START   = (byte) 0x0C;
    public static byte CMD_ARC_LEN_DATA    = (byte) 0x0D;

    private IrDevice irDevice = null;

	/**
	 * Codes do not follow declaration order: KEY_TV_FF to KEY_TV_REW run 0x17 down to 0x14, and
	 * KEY_TV_0 is 0x22, after the digits 1 to 9 at 0x18 to 0x20.
	 */
	public static class KEY_TV {
		public static final byte KEY_TV_MUTE	= 0x01;
		public static final byte KEY_TV_POWER	= 0x02;
		public static final byte KEY_TV_MUNE	= 0x03;
		public static final byte	 KEY_TV_UP	= 0x04;
		public static final byte KEY_TV_Guide	= 0x05;
		public static final byte KEY_TV_LEFT	= 0x06;
		public static final byte KEY_TV_OK		= 0x07;
		public static final byte KEY_TV_RIGHT	= 0x08;
		public static final byte KEY_TV_INFO	= 0x09;
		public static final byte	 KEY_TV_DOWN  = 0x0A;
		public static final byte KEY_TV_EXIT  	= 0x0B;
		public static final byte KEY_TV_VOLUP  	= 0x0C;
		public static final byte KEY_TV_PREVCH  = 0x0D;
		public static final byte KEY_TV_CHUP    = 0x0E;
		public static final byte KEY_TV_VOLDN  	= 0x0F;
		public static final byte KEY_TV_INPUT   = 0x10;
		public static final byte KEY_TV_CHDN  	= 0x11;
		public static final byte KEY_TV_PGUP    = 0x12;
		public static final byte KEY_TV_PGDN  	= 0x13;
		public static final byte KEY_TV_FF  	= 0x17;
		public static final byte KEY_TV_STOP  	= 0x16;
		public static final byte KEY_TV_PLAY  	= 0x15;
		public static final byte KEY_TV_REW  	= 0x14;
		public static final byte KEY_TV_0	    = 0x22;
		public static final byte KEY_TV_1	    = 0x18;
		public static final byte KEY_TV_2	    = 0x19;
		public static final byte KEY_TV_3	    = 0x1A;
		public static final byte KEY_TV_4	    = 0x1B;
		public static final byte KEY_TV_5	    = 0x1C;
		public static final byte KEY_TV_6	    = 0x1D;
		public static final byte KEY_TV_7	    = 0x1E;
		public static final byte KEY_TV_8	    = 0x1F;
		public static final byte KEY_TV_9	    = 0x20;
		public static final byte KEY_TV_ENTER  	= 0x21;
		public static final byte KEY_TV_kuohao	= 0x23;
	}

    /**
     * Starts with a new device whose irType and DeviceNo are 0, which BuildIrCom turns into group
     * C_ATV_DEVICE and device bytes 0x00 0x00.
     */
    public IrOperation() {
        irDevice = new IrDevice();
    }

    public IrOperation(byte irType, short DeviceNo) {
        irDevice = new IrDevice();
        irDevice.irType = irType;
        irDevice.DeviceNo = DeviceNo;
    }

    /**
     * Keeps the given object itself, so the setters and any outside change to it affect each
     * other; with a null device, the setters and BuildIrCom throw NullPointerException.
     */
    public IrOperation(IrDevice irDevice) {
        this.irDevice = irDevice;
    }

    public IrDevice getDevice() {
        return irDevice;
    }

    public void setIrType(byte irType) {
        irDevice.irType = irType;
    }

    public void setIrDevice(short DeviceNo) {
        irDevice.DeviceNo = DeviceNo;
    }

    /**
     * irType must be 0 to 6 because it indexes DEVICE_TYPE directly; any other value, including a
     * negative byte, throws ArrayIndexOutOfBoundsException.
     */
    public Byte [] BuildIrCom(byte ButtonCom) {
        Byte [] irRawData = new Byte[9];
        short irCRC = 0;
        int i;

        irRawData[0] = irHeader;
        irRawData[1] = CMD_URC_INDEX;
        irRawData[2] = URC_Data_Length;
        irRawData[3] = DEVICE_TYPE[irDevice.irType];
        // DeviceNo 0x0123 gives 0x23 here and 0x01 in the next byte.
        irRawData[4] = (byte)(irDevice.DeviceNo & 0xff);
        irRawData[5] = (byte)((irDevice.DeviceNo>>8) & 0xff);
        irRawData[6] = ButtonCom;

        // checksum over the first six bytes
        for(i = 0;i < 6;i++) {
            // Signed bytes are summed, but only the low eight bits are kept, and these match the
            // unsigned sum; the button byte is excluded. For irType 0 and DeviceNo 0x0123,
            // 0x16+0x01+0x04+0x03+0x23+0x01 = 0x42.
            irCRC += irRawData[i];
        }
        irRawData[7] = (byte)(irCRC & 0xff);
        irRawData[8] = irEND;
        return irRawData;
    }
}
