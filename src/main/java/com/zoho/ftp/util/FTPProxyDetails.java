/*
 * Proxy host, port and credentials; the SFTP test uses them against a SOCKS5 relay.
 */
package com.zoho.ftp.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FTPProxyDetails {

	private final String proxyHost;
	private final int proxyPort;
	private final String proxyUsername;
	private final String proxyPassword;
}
