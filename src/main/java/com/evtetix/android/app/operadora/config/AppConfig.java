package com.evtetix.android.app.operadora.config;

import com.evtetix.android.app.operadora.log.LogLevel;

/** The build's configuration under the name Logger uses: the values of ConfigConstants. */
public final class AppConfig {

	public static final LogLevel LOG_LEVEL = ConfigConstants.logLevel;

}
