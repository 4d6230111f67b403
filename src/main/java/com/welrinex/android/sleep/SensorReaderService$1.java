/*
 * Declares an empty class with no fields or methods.
 */
package com.welrinex.android.sleep;

class SensorReaderService$1 {
	}
