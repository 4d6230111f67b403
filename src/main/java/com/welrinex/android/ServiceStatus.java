package com.welrinex.android;

/**
* States of the service processes
* 
* Passed to a callback handler to report whether the service is running.
*/
public enum ServiceStatus {
	/**
	 * Sent as msg.obj by DatabaseTask for STATUS_CHECK queries.
	 */
	IS_RUNNING,
	IS_NOT_RUNNING,
} //end ServiceStatus
