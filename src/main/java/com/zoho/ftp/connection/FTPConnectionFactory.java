/*
 * Maps a context's connection type to its connection class; only the SFTP branch receives proxy
 * and private-key details.
 */
package com.zoho.ftp.connection;

import com.zoho.ftp.connection.implementation.FTPSConnection;
import com.zoho.ftp.connection.implementation.PlainFTPConnection;

public final class FTPConnectionFactory {

	private FTPConnectionFactory() {
	}

	public static FTPConnection create(FTPConnectionContext context) {
		// The switch covers every enum value, so adding a type without a case fails to compile. A
		// null type throws NullPointerException.
		return switch (context.getType()) {
			case FTP -> new PlainFTPConnection(context.getConnectionDetails(), context.getProperties());
			case FTPS -> new FTPSConnection(context.getConnectionDetails(), context.getProperties());
			case SFTP -> new SFTPConnection(context.getConnectionDetails(), context.getProperties(),
			                                context.getProxyDetails(), context.getAuthDetails());
		};
	}
}
