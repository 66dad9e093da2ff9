/*
 * Immutable connection settings. The generated constructor follows field order, so reordering
 * fields silently changes which argument lands where.
 */
package com.zoho.ftp.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FTPConnectionDetails {

	private final String sourceFilePath;
	private final String ftpHost;
	private final int ftpPort;
	private final String userName;
	private final String password;
	private final boolean implicitSSL;
	private final boolean sslTrustAll;
	private final boolean passiveMode;
}
