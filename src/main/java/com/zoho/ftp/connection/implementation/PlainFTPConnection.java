/*
 * Plain, unencrypted FTP. Its hook returns a bare FTPClient, so AbstractFTPConnection skips the
 * FTPS PBSZ/PROT step and runs connect, download and close otherwise unchanged.
 */
package com.zoho.ftp.connection.implementation;

import com.zoho.ftp.connection.AbstractFTPConnection;
import com.zoho.ftp.connection.FTPConnectionProperties;
import com.zoho.ftp.util.FTPConnectionDetails;

import org.apache.commons.net.ftp.FTPClient;

public class PlainFTPConnection extends AbstractFTPConnection {

	public PlainFTPConnection(FTPConnectionDetails connectionDetails, FTPConnectionProperties connectionProperties) {
		super(connectionDetails, connectionProperties);
	}

	@Override
	protected FTPClient createFTPClient() {
		return new FTPClient();
	}
}
