/*
 * Builds the byte frames the SDK sends to controllers, each made of two 0xAA start bytes, a length
 * field, a body and a CRC16 checksum. The body starts with a 6-byte controller ID parsed from hex,
 * one ext-ID byte and a 2-byte command code; infoHeader builds that head from real values and
 * nullHeader fills the ID and ext bytes with zeros. Commands that carry JSON append a UTF-8 JSON
 * string after the head, and addStartAndEnd adds the length, checksum and start bytes. The AC
 * commands instead append binary device fields and code data in createACCMD or getCMDForAC01,
 * which frame the result inline in the same order.
 */
package com.tellelia.sdk.net;

import com.tellelia.sdk.entity.Device;

import java.util.Set;

class SocketCommand {

	/**
	 * Each command code is the two bytes placed right after the controller ID and ext byte; the AS
	 * codes all share 0x0F as their second byte, the AC and CS codes 0x00.
	 */
	private static final byte[] CMD_AC01 = { 0x01, 0x00 }; // 查找设备
	private static final byte[] CMD_AC07 = { 0x07, 0x00 }; // 控制红外设备
	private static final byte[] CMD_CS15 = { 0x0D, 0x00 }; // Join
	private static final byte[] CMD_AS15 = { 0x15, 0x0F }; // Wan
	private static final byte[] CMD_AS01 = { 0x01, 0x0F }; // Dev Status
	private static final byte[] CMD_AS04 = { 0x04, 0x0F }; // Dev Dt
	private static final byte[] CMD_AS05 = { 0x05, 0x0F }; // Del Dev
	private static final byte[] CMD_AS06 = { 0x06, 0x0F }; // ReNew Token
	private static final byte[] CMD_AS07 = { 0x07, 0x0F }; // List DT hi
	private static final byte[] CMD_AS08 = { 0x08, 0x0F }; // Dev Code
	private static final byte[] CMD_AS09 = { 0x09, 0x0F }; // Stdy KeyI
	private static final byte[] CMD_AS10 = { 0x10, 0x0F }; // Save Dev
	private static final byte[] CMD_AS11 = { 0x11, 0x0F }; //Other Save Dev
	private static final byte[] CMD_AS12 = { 0x12, 0x0F }; // Save Key
	private static final byte[] CMD_AS13 = { 0x13, 0x0F }; // DT DH
	private static final byte[] CMD_AS23 = { 0x23, 0x0F }; // List Brands by devType
	private static final byte[] CMD_AS26 = { 0x26, 0x0F }; // Save CustomeKey
	private static final byte[] CMD_AS28 = { 0x28, 0x0F }; // For SET TEMP
	private static final byte[] CMD_AC12 = { 0x12, 0x00 }; // Transparent Data to se msg
	/**
	 * Put in front of every frame only after the checksum is computed, so these bytes are not
	 * covered by the CRC; UDP.compareReceived checks replies for the same two bytes.
	 */
	private static final byte[] CMD_START = { (byte) 0xAA, (byte) 0xAA };
	
	/**
	 * Sent as the APIVer value in every JSON body built here.
	 */
	private static final String APP_VERSION = "1.1";

	/**
	 * Removes the colons from a colon-separated MAC and parses two hex digits per byte, as
	 * getByteArrFromString does; fewer than 12 hex digits left throws
	 * StringIndexOutOfBoundsException and a non-hex digit throws NumberFormatException.
	 */
	private static byte[] getByteFromMac(String controllerMAC) {

		String s = controllerMAC.replace(":", "");
		byte[] byteArr = new byte[6];
		StringBuffer sbTemp = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			if (sbTemp.length() > 0) {
				// sbTemp still holds the three characters from the last round, and delete(0, 4)
				// clears all of them because delete stops at the string's end.
				sbTemp.delete(0, 4);
			}
			// Each round parses "0" plus the next two hex digits, so "FF" becomes "0FF" and 255,
			// and element 1 of FormatTransfer.toHH's result is stored as the byte.
			sbTemp.append(0);
			sbTemp.append(s.substring(2 * i, 2 * (i + 1)));
			short number = Short.parseShort(sbTemp.toString(), 16);
			byteArr[i] = FormatTransfer.toHH(number)[1];
		}
		return byteArr;

	}

	/**
	 * 组装Hex串为byte数组
	 * 
	 * @param resource
	 *            resource代表String数据
	 * @param arrLength
	 *            结果byte数组的长度
	 */
	private static byte[] getByteArrFromString(String resource, int arrLength) {
		// Needs at least 2 * arrLength characters in resource, and any extra characters are
		// ignored; for "A1B2C3D4E5F6" and 6 the rounds parse "0A1", "0B2" and so on, one byte
		// each.
		byte[] byteArr = new byte[arrLength];
		StringBuffer sbTemp = new StringBuffer();
		for (int i = 0; i < arrLength; i++) {
			if (sbTemp.length() > 0) {
				sbTemp.delete(0, 4);
			}
			sbTemp.append(0);
			sbTemp.append(resource.substring(2 * i, 2 * (i + 1)));
			short number = Short.parseShort(sbTemp.toString(), 16);
			byteArr[i] = FormatTransfer.toHH(number)[1];
		}
		return byteArr;
	}

	/**
	 * Frames a head from infoHeader or nullHeader: appends the text in sb as UTF-8 (nothing when
	 * sb is null or encoding fails), prepends the length field, appends a CRC16 over length and
	 * body, then prepends CMD_START.
	 */
	private static byte[] addStartAndEnd(byte[] cmdContent, StringBuffer sb) {
		byte[] bytes = null;
		try {
			if (sb != null) {
				bytes = sb.toString().getBytes("UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bytes != null) {
			cmdContent = FormatTransfer.byteMerger(cmdContent, bytes);
		}

		// The length field counts the body plus four bytes; a bare 9-byte head with no JSON gives
		// 13.
		short len = (short) (cmdContent.length + 4);
		byte[] ch = FormatTransfer.getBytes(len, false);
		cmdContent = FormatTransfer.byteMerger(ch, cmdContent);
		// The CRC runs over the length field and the body; the start bytes are added afterwards
		// and stay outside it.
		ch = CRC16.calcCRC(cmdContent, 0, cmdContent.length - 1);
		cmdContent = FormatTransfer.byteMerger(cmdContent, ch);

		cmdContent = FormatTransfer.byteMerger(CMD_START, cmdContent);
		return cmdContent;
	}

	/**
	 * Gives the 9-byte head: 6 ID bytes, the low 8 bits of extid (so 256 becomes 0) and the 2-byte
	 * command code.
	 */
	static byte[] infoHeader(byte[] cmdType, String controlId, int extid) {
		byte[] cmdContent = getByteArrFromString(controlId, 6);
		cmdContent = FormatTransfer.byteMerger(cmdContent, new byte[] { (byte) (extid & 0xFF) });
		cmdContent = FormatTransfer.byteMerger(cmdContent, cmdType);
		return cmdContent;
	}

	/**
	 * Same 9-byte layout as infoHeader for commands that name no controller: 7 zero bytes, then
	 * the command code.
	 */
	static byte[] nullHeader(byte[] cmdType) {
		byte[] cmdContent = new byte[7];
		cmdContent = FormatTransfer.byteMerger(cmdContent, cmdType);
		return cmdContent;
	}

	/**
	 * Builds an AC frame: the head as in infoHeader, a device-type byte, key and device index
	 * fields chosen by dataTypeID, then codeData, framed with the same length rule and CRC order
	 * as addStartAndEnd.
	 */
	private static byte[] createACCMD(byte[] cmdType, String controllerID, int extID, int deviceType, int dataTypeID,
			short KeyIndex, int DeviceIndex, byte[] codeData) {
		byte[] cmdContent = getByteArrFromString(controllerID, 6);
		// Only the low 8 bits of the ext ID, as in infoHeader.
		cmdContent = FormatTransfer.byteMerger(cmdContent, new byte[] { (byte) (extID & 0xFF) });
		cmdContent = FormatTransfer.byteMerger(cmdContent, cmdType);

		// Byte.parseByte accepts only 0 to 127 here; a negative type gives text such as "0-1",
		// which throws NumberFormatException, as do values over 127.
		cmdContent = FormatTransfer.byteMerger(cmdContent, new byte[] { Byte.parseByte("0" + deviceType) });
		// With dataTypeID 0 the key index takes two bytes from FormatTransfer.toLH and no device
		// index is sent; otherwise key and device index take one byte each, each again limited to
		// 0 to 127.
		if (dataTypeID == 0) {
			cmdContent = FormatTransfer.byteMerger(cmdContent, FormatTransfer.toLH(KeyIndex));
		} else {
			cmdContent = FormatTransfer.byteMerger(cmdContent, new byte[] { Byte.parseByte("0" + KeyIndex) });
			cmdContent = FormatTransfer.byteMerger(cmdContent, new byte[] { Byte.parseByte("0" + DeviceIndex) });
		}

		cmdContent = FormatTransfer.byteMerger(cmdContent, codeData);

		// Counts the whole binary body including codeData, so a longer code gives a larger length
		// field.
		short len = (short) cmdContent.length;
		byte[] ch = FormatTransfer.getBytes((short) (len + 4), false);
		cmdContent = FormatTransfer.byteMerger(ch, cmdContent);
		ch = CRC16.calcCRC(cmdContent, 0, cmdContent.length - 1);
		cmdContent = FormatTransfer.byteMerger(cmdContent, ch);

		cmdContent = FormatTransfer.byteMerger(CMD_START, cmdContent);

		return cmdContent;

	}

	/***** 以下都是自定制命令 ***/

	/**
	 * 获取自定制包 cs15加入设备
	 */
	public static byte[] getCS15(Device dev) {
		// Join frame with no JSON body, headed with the device's controller and ext ID.
		return addStartAndEnd(infoHeader(CMD_CS15, dev.controlId, dev.ExtId), null);
	}

	/**
	 * 获取自定制包 as15
	 */
	public static byte[] getAS15(String controllerID, int extID) {
		return addStartAndEnd(infoHeader(CMD_AS15, controllerID, extID), null);
	}

	/**
	 * 获取自定制包 ac01
	 */
	static byte[] getCMDForAC01(String controllerID, String findControllerMAC) {
		// The ext byte is always zero here and the 6 MAC bytes of the controller being searched
		// for follow the command code, so the body is 6 + 1 + 2 + 6 = 15 bytes and the length
		// field is 19.
		byte[] cmdContent = getByteArrFromString(controllerID, 6);
		cmdContent = FormatTransfer.byteMerger(cmdContent, new byte[1]);

		cmdContent = FormatTransfer.byteMerger(cmdContent, CMD_AC01);
		cmdContent = FormatTransfer.byteMerger(cmdContent, getByteFromMac(findControllerMAC));

		short len = (short) (cmdContent.length + 4);
		byte[] ch = FormatTransfer.getBytes(len, false);
		cmdContent = FormatTransfer.byteMerger(ch, cmdContent);
		ch = CRC16.calcCRC(cmdContent, 0, cmdContent.length - 1);
		cmdContent = FormatTransfer.byteMerger(cmdContent, ch);

		cmdContent = FormatTransfer.byteMerger(CMD_START, cmdContent);

		return cmdContent;

	}

	/**
	 * 获取自定制包 ac07
	 */
	static byte[] getCMDForAC07(Device dev, int dataTypeID, int KeyIndex, byte[] codeData) {
		return createACCMD(CMD_AC07, dev.controlId, dev.ExtId, dev.DeviceTypeId, dataTypeID, (short) KeyIndex, dev.DeviceIndex, codeData);
	}

	
	/**
	 * Built exactly like getCMDForAC07 except for the command code.
	 */
	public static byte[] getAC12(Device dev, int dataTypeID, int KeyIndex, byte[] codeData) {
		return createACCMD(CMD_AC12, dev.controlId, dev.ExtId, dev.DeviceTypeId, dataTypeID, (short) KeyIndex, dev.DeviceIndex, codeData);
	}
	
	/**
	 * 从server获取自定制包 as01
	 */
	static byte[] getCMDForAS01(Set<String> ids) {
		// Writes one ControllerID object per id in the set's iteration order, under a nullHeader
		// head that names no controller.
		StringBuffer sb = new StringBuffer();
		sb.append("{\"OptCode\":3841,\"APIVer\":\"").append(APP_VERSION).append("\",\"Body\":[");
		for (String id : ids) {
			sb.append("{\"ControllerID\":\"" + id + "\"},");
		}
		// 去掉最后一个逗号
		if (!ids.isEmpty()) {
			// Drops the trailing comma; an empty set gives "Body":[] with nothing to drop.
			sb.delete(sb.length() - 1, sb.length());
		}

		sb.append("]}");
		return addStartAndEnd(nullHeader(CMD_AS01), sb);

	}

	/**
	 * 获取自定制包 as04
	 */
	static byte[] getCMDForAS04(Device de) {

		StringBuffer sb = new StringBuffer();
		// The body carries the device's type and index, and the head uses the device's controller
		// and ext ID.
		sb.append("{\"OptCode\":3850,\"APIVer\":\"").append(APP_VERSION).append("\",\"Body\":{\"DeviceType\":");
		sb.append(de.DeviceTypeId);
		sb.append(",");
		sb.append("\"DeviceIndex\":");
		sb.append(de.DeviceIndex);

		sb.append("}}");

		return addStartAndEnd(infoHeader(CMD_AS04, de.controlId, de.ExtId), sb);

	}

	/**
	 * 获取自定制包 as06
	 */
	static byte[] getAS06(String controllerID) {
		// AS06 and AS08 always send ext byte 0 and no body.
		return addStartAndEnd(infoHeader(CMD_AS06, controllerID, 0), null);
	}

	/**
	 * 获取自定制包 as07
	 */
	static byte[] getAS07(String controllerID, int extID) {
		return addStartAndEnd(infoHeader(CMD_AS07, controllerID, extID), null);
	}

	/**
	 * 获取自定制包 as08
	 */
	static byte[] getAS08(String controllerID) {
		return addStartAndEnd(infoHeader(CMD_AS08, controllerID, 0), null);
	}

	/**
	 * 获取自定制包 as13
	 */
	
	static byte[] getCMDForAS13(String controllerID, long lastEditDt) {

		StringBuffer sb = new StringBuffer();
		// LatestIRCodeDT is written as the long's decimal digits, without quotes.
		sb.append("{\"OptCode\":3859,\"APIVer\":\"").append(APP_VERSION).append("\",\"Body\":{\"LatestIRCodeDT\":");

		sb.append(lastEditDt);

		sb.append("}}");
		// Unlike the other controller-bound AS commands, the ext byte is fixed at 0xFF here rather
		// than taken from a device.
		return addStartAndEnd(infoHeader(CMD_AS13, controllerID, 0xFF), sb);
	}

	static byte[] getCMDForAS23(String languageType, int deviceType) {

		StringBuffer sb = new StringBuffer();
		// Language is quoted and Type is a bare number; nullHeader is used, so no controller is
		// named.
		sb.append("{\"OptCode\":3875,\"APIVer\":\"").append(APP_VERSION).append("\",\"Body\":{\"Language\":\"");

		sb.append(languageType).append("\",\"Type\":").append(deviceType);

		sb.append("}}");
		return addStartAndEnd(nullHeader(CMD_AS23), sb);
	}

	public static byte[] getAS28(Device dev, int keyIndex) {

		StringBuffer sb = new StringBuffer();
		// Asks with the device's ID and a key index, under the device's controller and ext ID.
		sb.append("{\"OptCode\":3879,\"APIVer\":\"").append(APP_VERSION).append("\",\"Body\":{\"DeviceId\":\"");

		sb.append(dev.DeviceId);
		sb.append("\",\"KeyIndex\":");
		sb.append(keyIndex);

		sb.append("}}");
		return addStartAndEnd(infoHeader(CMD_AS28, dev.controlId, dev.ExtId), sb);

	}

	/**
	 * 获取自定制包 as11
	 */
	static byte[] getCMDForAS11(Device d) {

		StringBuffer sb = new StringBuffer();
		// String fields go between quotes as given, so a null field becomes the text null inside
		// quotes.
		sb.append("{\"OptCode\":3857,\"APIVer\":\"").append(APP_VERSION).append("\",\"Body\":{\"Type\":");
		sb.append(d.DeviceTypeId);
		sb.append(",");
		sb.append("\"BrandCode\":");
		sb.append("\"").append(d.BrandCode).append("\"");
		sb.append(",");
		sb.append("\"DeviceId\":");
		sb.append("\"").append(d.DeviceId).append("\"");
		sb.append(",");
		sb.append("\"Name\":");
		sb.append("\"").append(d.DeviceName).append("\"");
		sb.append(",");
		sb.append("\"IRCodeIndex\":");
		sb.append(d.IRCodeIndex);

		sb.append("}}");

		return addStartAndEnd(infoHeader(CMD_AS11, d.controlId, d.ExtId), sb);

	}

	/**
	 * 获取自定制包 as05
	 */
	static byte[] getCMDForAS05(Device dev) {

		StringBuffer sb = new StringBuffer();
		// Unlike most device commands here, the ext byte is 0 rather than dev.ExtId.
		sb.append("{\"OptCode\":3851,\"APIVer\":\"").append(APP_VERSION).append("\",\"Body\":{\"DeviceId\":");
		sb.append("\"").append(dev.DeviceId).append("\"");
		sb.append("}}");

		return addStartAndEnd(infoHeader(CMD_AS05, dev.controlId, 0), sb);

	}

	/**
	 * 获取自定制包 as09
	 */
	static byte[] getCMDForAS09(Device d, int IRCodeIndex, int keyIndex) {

		StringBuffer sb = new StringBuffer();
		// IRCodeIndex comes from the argument, not from d.IRCodeIndex as in getCMDForAS11.
		sb.append("{\"OptCode\":3849,\"APIVer\":\"").append(APP_VERSION).append("\",\"Body\":{\"Type\":");
		sb.append(d.DeviceTypeId);
		sb.append(",");
		sb.append("\"BrandCode\":");
		sb.append("\"").append(d.BrandCode).append("\"");
		sb.append(",");
		sb.append("\"DeviceId\":");
		sb.append("\"").append(d.DeviceId).append("\"");
		sb.append(",");
		sb.append("\"IRCodeIndex\":");
		sb.append(IRCodeIndex);
		sb.append(",");
		sb.append("\"KeyIndex\":");
		sb.append(keyIndex);
		sb.append("}}");

		return addStartAndEnd(infoHeader(CMD_AS09, d.controlId, d.ExtId), sb);

	}

	/**
	 * 获取自定制包 as10
	 */
	static byte[] getCMDForAS10(Device d, int keyIndex, String json) {

		StringBuffer sb = new StringBuffer();
		// DeviceId, DeviceName and Type come from the device, while KeyIndex and Json come from
		// the arguments.
		sb.append("{\"OptCode\":3856,\"APIVer\":\"").append(APP_VERSION).append("\",\"Body\":{\"DeviceId\":\"");
		sb.append(d.DeviceId);
		sb.append("\",");
		sb.append("\"DeviceName\":");
		sb.append("\"").append(d.DeviceName).append("\"");
		sb.append(",");
		sb.append("\"Type\":");
		sb.append(d.DeviceTypeId);
		sb.append(",");
		sb.append("\"KeyIndex\":");
		sb.append(keyIndex);
		sb.append(",");
		sb.append("\"Json\":");
		// A null json is sent as null. The string is inserted raw, not quoted, so it must
		// already be a JSON value.
		if (json == null) {
			json = "null";
		}
		sb.append(json);
		sb.append("}}");
		return addStartAndEnd(infoHeader(CMD_AS10, d.controlId, d.ExtId), sb);

	}

	static byte[] getAS26(Device dev, int keyIndex, int studyTypeId, String json) {

		StringBuffer sb = new StringBuffer();
		// Sends the AS10 fields plus BrandCode, DeviceIndex and the study type as CodeType.
		sb.append("{\"OptCode\":3878,\"APIVer\":\"").append(APP_VERSION).append("\",\"Body\":{\"DeviceId\":\"");
		sb.append(dev.DeviceId);
		sb.append("\",");
		sb.append("\"DeviceName\":" + "\"" + dev.DeviceName + "\"" + ",");
		sb.append("\"Type\":" + dev.DeviceTypeId + ",");
		sb.append("\"BrandCode\":" + "\"" + dev.BrandCode + "\"" + ",");
		sb.append("\"KeyIndex\":" + keyIndex + ",");
		sb.append("\"DeviceIndex\":" + dev.DeviceIndex + ",");
		sb.append("\"CodeType\":" + studyTypeId);
		sb.append(",");
		sb.append("\"Json\":");
		// Same as in getCMDForAS10: null is sent as null, and anything else is inserted raw.
		if (json == null) {
			json = "null";
		}
		sb.append(json);
		sb.append("}}");

		return addStartAndEnd(infoHeader(CMD_AS26, dev.controlId, dev.ExtId), sb);

	}

	/**
	 * 获取自定制包 as12
	 */
	static byte[] getCMDForAS12(Device dev, int keyIndex) {

		StringBuffer sb = new StringBuffer();
		// The body names only the device ID and key index.
		sb.append("{\"OptCode\":3858,\"APIVer\":\"").append(APP_VERSION).append("\",\"Body\":{\"DeviceId\":\"");
		sb.append(dev.DeviceId);
		sb.append("\",");

		sb.append("\"KeyIndex\":");
		sb.append(keyIndex);
		sb.append("}}");

		return addStartAndEnd(infoHeader(CMD_AS12, dev.controlId, dev.ExtId), sb);

	}

}
