/*
 * Immutable holder of everything FTPConnectionFactory needs. builder(details) is the only entry
 * point, because the empty builderMethodName stops Lombok from generating a no-argument builder().
 */
package com.zoho.ftp.connection;

import com.zoho.ftp.constants.ZFTPConnectionConstants.FTPConnectionType;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPProxyDetails;
import com.zoho.ftp.util.SFTPPrivateKeyAuthDetails;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(builderMethodName = "")
public class FTPConnectionContext {

	private final FTPConnectionDetails connectionDetails;
	private final FTPConnectionType type;
	private final FTPConnectionProperties properties;
	private final FTPProxyDetails proxyDetails;
	private final SFTPPrivateKeyAuthDetails authDetails;

	/**
	 * Fields left unset stay null. The factory reads proxyDetails and authDetails only for SFTP,
	 * but type and properties are always dereferenced.
	 */
	public static FTPConnectionContextBuilder builder(FTPConnectionDetails connectionDetails) {
		return new FTPConnectionContextBuilder().connectionDetails(connectionDetails);
	}
}
