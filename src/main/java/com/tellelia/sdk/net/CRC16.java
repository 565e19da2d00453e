/*
 * Computes a 16-bit table-driven CRC over a run of bytes, read from a byte array or a List<Byte>,
 * and returns the bytes produced by FormatTransfer.toLH. The static block fills a 256-entry lookup
 * table once, and all three calcCRC overloads share it. The whole-array overload hands the full
 * inclusive range to the byte[] range overload. The two range overloads run the same loop and
 * differ only in how they read each byte.
 */
package com.tellelia.sdk.net;

import java.util.List;

/**
 * CRC16的资料转换用的类
 */
class CRC16 {

	/**
	 * One entry per byte index 0 to 255; each loop reads it with an index already masked to that
	 * range. Entry 0 is never assigned and keeps Java's default 0.
	 */
	static final int[]  CRCTable = new int[256];

	static{
		// Runs once during class initialization, so the table is complete before any calcCRC call
		// reads it.
		CRCTable[1] = 4129;
		CRCTable[2] = 8258;
		CRCTable[3] = 12387;
		CRCTable[4] = 16516;
		CRCTable[5] = 20645;
		CRCTable[6] = 24774;
		CRCTable[7] = 28903;
		CRCTable[8] = 33032;
		CRCTable[9] = 37161;
		CRCTable[10] = 41290;
		CRCTable[11] = 45419;
		CRCTable[12] = 49548;
		CRCTable[13] = 53677;
		CRCTable[14] = 57806;
		CRCTable[15] = 61935;
		CRCTable[16] = 4657;
		CRCTable[17] = 528;
		CRCTable[18] = 12915;
		CRCTable[19] = 8786;
		CRCTable[20] = 21173;
		CRCTable[21] = 17044;
		CRCTable[22] = 29431;
		CRCTable[23] = 25302;
		CRCTable[24] = 37689;
		CRCTable[25] = 33560;
		CRCTable[26] = 45947;
		CRCTable[27] = 41818;
		CRCTable[28] = 54205;
		CRCTable[29] = 50076;
		CRCTable[30] = 62463;
		CRCTable[31] = 58334;
		CRCTable[32] = 9314;
		CRCTable[33] = 13379;
		CRCTable[34] = 1056;
		CRCTable[35] = 5121;
		CRCTable[36] = 25830;
		CRCTable[37] = 29895;
		CRCTable[38] = 17572;
		CRCTable[39] = 21637;
		CRCTable[40] = 42346;
		CRCTable[41] = 46411;
		CRCTable[42] = 34088;
		CRCTable[43] = 38153;
		CRCTable[44] = 58862;
		CRCTable[45] = 62927;
		CRCTable[46] = 50604;
		CRCTable[47] = 54669;
		CRCTable[48] = 13907;
		CRCTable[49] = 9842;
		CRCTable[50] = 5649;
		CRCTable[51] = 1584;
		CRCTable[52] = 30423;
		CRCTable[53] = 26358;
		CRCTable[54] = 22165;
		CRCTable[55] = 18100;
		CRCTable[56] = 46939;
		CRCTable[57] = 42874;
		CRCTable[58] = 38681;
		CRCTable[59] = 34616;
		CRCTable[60] = 63455;
		CRCTable[61] = 59390;
		CRCTable[62] = 55197;
		CRCTable[63] = 51132;
		CRCTable[64] = 18628;
		CRCTable[65] = 22757;
		CRCTable[66] = 26758;
		CRCTable[67] = 30887;
		CRCTable[68] = 2112;
		CRCTable[69] = 6241;
		CRCTable[70] = 10242;
		CRCTable[71] = 14371;
		CRCTable[72] = 51660;
		CRCTable[73] = 55789;
		CRCTable[74] = 59790;
		CRCTable[75] = 63919;
		CRCTable[76] = 35144;
		CRCTable[77] = 39273;
		CRCTable[78] = 43274;
		CRCTable[79] = 47403;
		CRCTable[80] = 23285;
		CRCTable[81] = 19156;
		CRCTable[82] = 31415;
		CRCTable[83] = 27286;
		CRCTable[84] = 6769;
		CRCTable[85] = 2640;
		CRCTable[86] = 14899;
		CRCTable[87] = 10770;
		CRCTable[88] = 56317;
		CRCTable[89] = 52188;
		CRCTable[90] = 64447;
		CRCTable[91] = 60318;
		CRCTable[92] = 39801;
		CRCTable[93] = 35672;
		CRCTable[94] = 47931;
		CRCTable[95] = 43802;
		CRCTable[96] = 27814;
		CRCTable[97] = 31879;
		CRCTable[98] = 19684;
		CRCTable[99] = 23749;
		CRCTable[100] = 11298;
		CRCTable[101] = 15363;
		CRCTable[102] = 3168;
		CRCTable[103] = 7233;
		CRCTable[104] = 60846;
		CRCTable[105] = 64911;
		CRCTable[106] = 52716;
		CRCTable[107] = 56781;
		CRCTable[108] = 44330;
		CRCTable[109] = 48395;
		CRCTable[110] = 36200;
		CRCTable[111] = 40265;
		CRCTable[112] = 32407;
		CRCTable[113] = 28342;
		CRCTable[114] = 24277;
		CRCTable[115] = 20212;
		CRCTable[116] = 15891;
		CRCTable[117] = 11826;
		CRCTable[118] = 7761;
		CRCTable[119] = 3696;
		CRCTable[120] = 65439;
		CRCTable[121] = 61374;
		CRCTable[122] = 57309;
		CRCTable[123] = 53244;
		CRCTable[124] = 48923;
		CRCTable[125] = 44858;
		CRCTable[126] = 40793;
		CRCTable[127] = 36728;
		CRCTable[128] = 37256;
		CRCTable[129] = 33193;
		CRCTable[130] = 45514;
		CRCTable[131] = 41451;
		CRCTable[132] = 53516;
		CRCTable[133] = 49453;
		CRCTable[134] = 61774;
		CRCTable[135] = 57711;
		CRCTable[136] = 4224;
		CRCTable[137] = 161;
		CRCTable[138] = 12482;
		CRCTable[139] = 8419;
		CRCTable[140] = 20484;
		CRCTable[141] = 16421;
		CRCTable[142] = 28742;
		CRCTable[143] = 24679;
		CRCTable[144] = 33721;
		CRCTable[145] = 37784;
		CRCTable[146] = 41979;
		CRCTable[147] = 46042;
		CRCTable[148] = 49981;
		CRCTable[149] = 54044;
		CRCTable[150] = 58239;
		CRCTable[151] = 62302;
		CRCTable[152] = 689;
		CRCTable[153] = 4752;
		CRCTable[154] = 8947;
		CRCTable[155] = 13010;
		CRCTable[156] = 16949;
		CRCTable[157] = 21012;
		CRCTable[158] = 25207;
		CRCTable[159] = 29270;
		CRCTable[160] = 46570;
		CRCTable[161] = 42443;
		CRCTable[162] = 38312;
		CRCTable[163] = 34185;
		CRCTable[164] = 62830;
		CRCTable[165] = 58703;
		CRCTable[166] = 54572;
		CRCTable[167] = 50445;
		CRCTable[168] = 13538;
		CRCTable[169] = 9411;
		CRCTable[170] = 5280;
		CRCTable[171] = 1153;
		CRCTable[172] = 29798;
		CRCTable[173] = 25671;
		CRCTable[174] = 21540;
		CRCTable[175] = 17413;
		CRCTable[176] = 42971;
		CRCTable[177] = 47098;
		CRCTable[178] = 34713;
		CRCTable[179] = 38840;
		CRCTable[180] = 59231;
		CRCTable[181] = 63358;
		CRCTable[182] = 50973;
		CRCTable[183] = 55100;
		CRCTable[184] = 9939;
		CRCTable[185] = 14066;
		CRCTable[186] = 1681;
		CRCTable[187] = 5808;
		CRCTable[188] = 26199;
		CRCTable[189] = 30326;
		CRCTable[190] = 17941;
		CRCTable[191] = 22068;
		CRCTable[192] = 55628;
		CRCTable[193] = 51565;
		CRCTable[194] = 63758;
		CRCTable[195] = 59695;
		CRCTable[196] = 39368;
		CRCTable[197] = 35305;
		CRCTable[198] = 47498;
		CRCTable[199] = 43435;
		CRCTable[200] = 22596;
		CRCTable[201] = 18533;
		CRCTable[202] = 30726;
		CRCTable[203] = 26663;
		CRCTable[204] = 6336;
		CRCTable[205] = 2273;
		CRCTable[206] = 14466;
		CRCTable[207] = 10403;
		CRCTable[208] = 52093;
		CRCTable[209] = 56156;
		CRCTable[210] = 60223;
		CRCTable[211] = 64286;
		CRCTable[212] = 35833;
		CRCTable[213] = 39896;
		CRCTable[214] = 43963;
		CRCTable[215] = 48026;
		CRCTable[216] = 19061;
		CRCTable[217] = 23124;
		CRCTable[218] = 27191;
		CRCTable[219] = 31254;
		CRCTable[220] = 2801;
		CRCTable[221] = 6864;
		CRCTable[222] = 10931;
		CRCTable[223] = 14994;
		CRCTable[224] = 64814;
		CRCTable[225] = 60687;
		CRCTable[226] = 56684;
		CRCTable[227] = 52557;
		CRCTable[228] = 48554;
		CRCTable[229] = 44427;
		CRCTable[230] = 40424;
		CRCTable[231] = 36297;
		CRCTable[232] = 31782;
		CRCTable[233] = 27655;
		CRCTable[234] = 23652;
		CRCTable[235] = 19525;
		CRCTable[236] = 15522;
		CRCTable[237] = 11395;
		CRCTable[238] = 7392;
		CRCTable[239] = 3265;
		CRCTable[240] = 61215;
		CRCTable[241] = 65342;
		CRCTable[242] = 53085;
		CRCTable[243] = 57212;
		CRCTable[244] = 44955;
		CRCTable[245] = 49082;
		CRCTable[246] = 36825;
		CRCTable[247] = 40952;
		CRCTable[248] = 28183;
		CRCTable[249] = 32310;
		CRCTable[250] = 20053;
		CRCTable[251] = 24180;
		CRCTable[252] = 11923;
		CRCTable[253] = 16050;
		CRCTable[254] = 3793;
		CRCTable[255] = 7920;
	}
	
	/** 
	 * 计算一堆数据的CRC校验码
	 * @param data 需要计算的数据
	 * @return CRC校验码
	 */
	public static byte[] calcCRC(byte[] data ){
		// 截至段号是包含在内的，所以用最后一个下标
		return calcCRC(data,0,data.length - 1);
	}
	
	/** 
	 * crc 计算一堆数据 从某段到某段 的CRC校验码
	 * @param data 数据
	 * @param from 起始段号
	 * @param toindex 截至段号
	 * @return CRC校验码
	 */
	public static byte[] calcCRC(List<Byte> data,int from,int toindex){
		// The register starts at 0 (00 is an octal literal, still zero) and is never masked in the
		// loop; bits shifted above bit 15 never come back down, so the final short cast keeps the
		// right value.
		int result = 00;
		int temp = 0;
		// Both from and toindex are inclusive; an index outside the list throws
		// IndexOutOfBoundsException, and a null element throws NullPointerException when unboxed
		// into b.
		for (int i = from;i  <= toindex ;i++){
			byte b = data.get(i);
			// Shift binds tighter than XOR, so this matches the byte[] overload's explicit (result
			// >> 8). The & 255 also strips sign extension: byte -1 widens to all ones, and after
			// XOR with 0 and the mask the index is 255, so result becomes CRCTable[255] = 7920.
			temp = ( b ^ result >> 8 ) & 255;
			result = result << 8 ^ CRCTable[temp];
		}
		// Worked example: data {1, 0} gives 4129 after the first byte, then index 16 and (4129 <<
		// 8) ^ 4657, whose low 16 bits are 13105.
		return FormatTransfer.toLH((short)result);
	}
	
	/** 
	 * 计算一堆数据 从某段到某段 的CRC校验码
	 * @param data 所有数据
	 * @param from 起段号
	 * @param toindex 截至段号
	 * @return CRC校验码
	 */
	public static byte[] calcCRC(byte[] data,int from,int toindex){
		// Same algorithm as the List overload, reading a primitive array with no unboxing; this is
		// the overload the whole-array call uses.
		int result = 00;
		int temp = 0;
		// toindex is inclusive; for an empty array the whole-array call passes -1, the body never
		// runs and the CRC is 0. An index past the end throws ArrayIndexOutOfBoundsException.
		for(int i=from;i<= toindex ;i++){
			byte b = data[i];
			temp = ( b ^ (result >> 8)) & 255;
			// Shifting moves the previous low byte into the high byte before the table entry is
			// folded in; for data {1} this gives (0 << 8) ^ CRCTable[1] = 4129.
			result = result << 8 ^ CRCTable[temp];
		}
		return FormatTransfer.toLH((short)result);
	}
}
