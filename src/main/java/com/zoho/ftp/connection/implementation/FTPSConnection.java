/*
 * Supplies the FTPS client that the shared base connection class uses, choosing implicit or
 * explicit TLS from the connection details.
 */
package com.zoho.ftp.connection.implementation;

import com.zoho.ftp.connection.AbstractFTPConnection;
import com.zoho.ftp.connection.FTPConnectionProperties;
import com.zoho.ftp.connection.ZFTPSClient;
import com.zoho.ftp.util.FTPConnectionDetails;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class FTPSConnection extends AbstractFTPConnection {

	public FTPSConnection(FTPConnectionDetails connectionDetails, FTPConnectionProperties connectionProperties) {
		super(connectionDetails, connectionProperties);
	}

	@Override
	@SneakyThrows
	protected FTPClient createFTPClient() {
		if (connectionDetails.isSslTrustAll()) {
			FTPSClient trustAllClient = new FTPSClient(connectionDetails.isImplicitSSL());
			trustAllClient.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
			return trustAllClient;
		}
		// The JVM's default SSL context, and so its default trust store, verifies the server
		// certificate; endpoint checking also requires it to match the host name, and the subclass
		// adds the data-channel key check.
		ZFTPSClient ftpsClient = new ZFTPSClient(connectionDetails.isImplicitSSL(), SSLContext.getDefault());
		ftpsClient.setEndpointCheckingEnabled(true);
		return ftpsClient;
	}
}
