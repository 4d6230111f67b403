package com.welrinex.android;

/**
* Types of sensors for which data is recorded by the library
*/
public enum SensorType {
	/**
	 * Reordering the constants changes their ordinal() values.
	 */
	ACCEL, 
	ACTIVITY, 
	GPS, 
	GYRO,
	LUX,
	SCREEN_STATE,
	SOUND,
	OS
} //end SensorType
