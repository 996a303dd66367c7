/*
 * Holds fixed app-wide settings: a log level set to ERROR and a fixed list of device name strings.
 */
package com.evtetix.android.app.operadora.config;

import java.util.Arrays;
import java.util.List;

import com.evtetix.android.app.operadora.log.LogLevel;

public final class ConfigConstants {

	public static final LogLevel logLevel = LogLevel.ERROR;

	public static final List<String> knownDevices = Arrays.asList(new String[] { "unknown", "yusu", "alps", "android", "i9220" });

}
