/*
 * Fixed defaults: every instance carries a 30-second connect timeout and a 300-second keep-alive.
 */
package com.zoho.ftp.connection;

import lombok.Getter;

@Getter
public class FTPConnectionProperties {

	// milliseconds
	private final int connectTimeout = 30000;
	// seconds
	private final int controlKeepAliveTimeout = 300;
}
