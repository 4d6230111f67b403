package com.welrinex.android;

/**
* Thrown on invalid input or missing required permissions
*/
public class WelrinexException extends RuntimeException {
    /**
     * Unchecked, so callers of recordEvent and registerClient are not forced to catch it.
     */
    protected WelrinexException() { super(); }
    protected WelrinexException(String msg) { super(msg); }
} //end WelrinexException
