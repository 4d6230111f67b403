package com.welrinex.android;

/**
* Queries performed by DatabaseTask
*/
public enum QueryType {
	/**
	 * Selects the branch in DatabaseTask.queryInBackground.
	 */
	STATUS_CHECK,
	SAVE_DEMOGRAPHIC,
	SAVE_CUSTOMER_EVENT
} //end QueryType
