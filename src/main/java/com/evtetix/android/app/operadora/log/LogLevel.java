/*
 * Severity levels compared by ordinal, so their order here ranks them from DEBUG up to NONE.
 */
package com.evtetix.android.app.operadora.log;

public enum LogLevel {

    DEBUG, VERBOSE, INFO, WARNING, ERROR, NONE
}
