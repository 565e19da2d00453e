/*
 * Converts between an air conditioner's settings and one numeric key index, using the layout noted
 * above getStatusByKeyIndex. Decoding fills the shared acStatus with names from the mode, speed
 * and direction arrays given at construction, whose order defines each code; each get...Mode
 * method re-encodes acStatus with one setting changed, so a key is normally decoded first.
 */
package com.tellelia.sdk.util;

public class AcUtil {

	public AC acStatus = new AC();
	
	private final String[] modes;
	private final String[] speeds;
	private final String[] directions;
	
	public AcUtil(String[] modes, String[] speeds, String[] directions) {
		this.modes = modes;
		this.speeds = speeds;
		this.directions = directions;
	}

	// Key index layout: 2 + mode * 120 + direction * 60 + speed * 15 + (temperature - 15)
	public void getStatusByKeyIndex(int index) {
		// Only 3..602 decode; after removing the offset 2 each field is peeled off largest first,
		// an exact multiple staying in the lower bucket so the temperature part is 1..15. For 200:
		// 198 gives mode 1, 78 gives direction 1, 18 gives speed 1, and 3 gives 18 degrees.
		if(index >= 3 && index <= 602) {
			int mode;
			index-=2;
			// Five mode buckets here, then two direction and four speed buckets, so the arrays
			// need at least that many entries.
			if (index > 480)
				mode = 480;
			else if (index > 360)
				mode = 360;
			else if (index > 240)
				mode = 240;
			else if (index > 120)
				mode = 120;
			else
				mode = 0;

			acStatus.mode = modes[mode / 120];
			index-= mode;

			int direction;
			if (index > 60)
				direction = 60;
			else
				direction = 0;

			acStatus.directions = directions[direction / 60];
			index-= direction;

			int speed;
			if (index > 45)
				speed = 45;
			else if (index > 30)
				speed = 30;
			else if (index > 15)
				speed = 15;
			else
				speed = 0;

			acStatus.speed = speeds[speed / 15];
			
			int tem = 15;
			index-= speed;
			tem += index;
			
			acStatus.tem = String.valueOf(tem == 0 ? 25 : tem);
		} else {
			acStatus.directions = "";
			acStatus.mode = "";
			acStatus.speed = "";
			acStatus.tem = "";
		}
	}
	
	public int getNextMode() {
		// Prefixing "0" lets an empty temperature parse as 0 instead of throwing.
		return (getNextModeCode(acStatus.mode) + 2 + Integer.valueOf("0" + acStatus.tem).intValue() - 15 + getCodeSpeed(acStatus.speed) + getCodeDirection(acStatus.directions));
	}
	
	public int getAddTemMode() {
		int tem = Integer.valueOf("0" + acStatus.tem);
		// Raising stops at 30 and lowering below stops at 16, the bounds the 1..15 temperature
		// offset can hold.
		if(tem < 30) {
			tem++;
		} else {
			tem = 30;
		}
		return getCodeMode(acStatus.mode) + 2 + tem - 15 + getCodeSpeed(acStatus.speed) + getCodeDirection(acStatus.directions);
	}
	
	public int getSubTemMode() {
		int tem = Integer.valueOf("0" + acStatus.tem);
		
		if(tem > 16) {
			tem--;
		} else {
			tem = 16;
		}
		
		return getCodeMode(acStatus.mode) + 2 + tem - 15 + getCodeSpeed(acStatus.speed) + getCodeDirection(acStatus.directions);
	}
	
	public int getNextSpeedMode() {
		return (getCodeMode(acStatus.mode) + 2 + Integer.valueOf("0" + acStatus.tem).intValue() - 15 + getNextSpeedCode(acStatus.speed) + getCodeDirection(acStatus.directions));
	}

	public int getDirectionsMode(int directionIndex) {
		return (getCodeMode(acStatus.mode) + 2 + Integer.valueOf("0" + acStatus.tem).intValue() - 15 + getCodeSpeed(acStatus.speed) + getCodeDirection(directions[directionIndex]));
	}
	
	public int getCurStartMode(String hvac_work_mode, String hvac_wind_direction, String hvac_wind_speed) {
		// The constant 3 is the base offset 2 plus a temperature offset of 1, so the start key
		// always sets 16 degrees.
		return (getCodeMode(hvac_work_mode) + getCodeDirection(hvac_wind_direction) + getCodeSpeed(hvac_wind_speed) + 3);
	}
	
	private  int getCodeMode(String mode) {
		// A name not found in the array falls back to index 0.
		int index = 0;
		for(int i = 0; i < modes.length; i++) {
			if(mode.equals(modes[i])) {
				index = i;
				break;
			}
		}
		
		return index * 120;
	}
	
	private int getCodeDirection(String direction) {
		int index = 0;
		for(int i = 0; i < directions.length; i++) {
			if(direction.equals(directions[i])) {
				index = i;
				break;
			}
		}
		
		return index * 60;
	}
	
	private int getCodeSpeed(String speed) {
		int index = 0;
		for(int i = 0; i < speeds.length; i++) {
			if(speed.equals(speeds[i])) {
				index = i;
				break;
			}
		}
		
		return index * 15;
	}
	
	private int getNextModeCode(String mode) {
		int index = 0;
		for(int i = 0; i < modes.length; i++) {
			if(mode.equals(modes[i])) {
				index = i;
				break;
			}
		}
		
		// The modulo wraps past the last mode back to the first.
		return getCodeMode(modes[(++index % modes.length)]);
	}
	
	private int getNextSpeedCode(String speed) {
		int index = 0;
		for(int i = 0; i < speeds.length; i++) {
			if(speed.equals(speeds[i])) {
				index = i;
				break;
			}
		}
		
		return getCodeSpeed(speeds[(++index % speeds.length)]);
	}
	
	public class AC {
		public String mode = "";
		public String tem = "";
		public String speed = "";
		public String directions = "";
	}
}
