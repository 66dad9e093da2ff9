/*
 * Drives a commons-net FTP session for one file. connect gets a client from the subclass hook,
 * applies timeouts, logs in, switches FTPS clients to a protected data channel, then sets binary
 * and optional passive mode. downloadFile streams the configured source path, and close logs out
 * and disconnects. connect must run before downloadFile, because ftpClient is only assigned there.
 * Every failure is rethrown as a ZFTPConnectionException carrying FTP_CONNECTION_FAILED or
 * FTP_FILE_DOWNLOAD_FAILED.
 */
package com.zoho.ftp.connection;

import com.zoho.ftp.error.ZFTPConnectionError;
import com.zoho.ftp.error.ZFTPConnectionException;
import com.zoho.ftp.util.FTPConnectionDetails;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public abstract class AbstractFTPConnection implements FTPConnection {

	protected FTPConnectionDetails connectionDetails;
	protected FTPConnectionProperties connectionProperties;

	protected FTPClient ftpClient;

	private static final Logger LOGGER = Logger.getLogger(AbstractFTPConnection.class.getName());

	protected AbstractFTPConnection(FTPConnectionDetails connectionDetails, FTPConnectionProperties connectionProperties) {
		this.connectionDetails = connectionDetails;
		this.connectionProperties = connectionProperties;
	}

	protected abstract FTPClient createFTPClient();

	@Override
	public void connect() {

		try {
			// Each connect call builds a fresh client, and the subclass decides whether it is
			// plain or FTPS. Timeouts are set before connect so they apply to that connection
			// attempt.
			ftpClient = createFTPClient();
			ftpClient.setConnectTimeout(connectionProperties.getConnectTimeout());
			ftpClient.setControlKeepAliveTimeout(Duration.ofSeconds(connectionProperties.getControlKeepAliveTimeout()));
			ftpClient.connect(connectionDetails.getFtpHost(), connectionDetails.getFtpPort());
			// Because of the short-circuit, login is only tried after a positive greeting reply.
			// Either failure is thrown as an IOException, so the catch below wraps it like any
			// other connection error, with the reply text as its argument.
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())
			    || !ftpClient.login(connectionDetails.getUserName(), connectionDetails.getPassword())) {
				throw new IOException("FTP server refused the login: " + ftpClient.getReplyString());
			}
			LOGGER.log(Level.FINE, "Logged in to FTP server");

			// PBSZ 0 followed by PROT P, sent after login, encrypts the data connection as well;
			// the FTPS test asserts this on the server side.
			if (ftpClient instanceof FTPSClient) {
				((FTPSClient) ftpClient).execPBSZ(0);
				((FTPSClient) ftpClient).execPROT("P");
			}
			// Binary type keeps the bytes unchanged, so the download matches the server file
			// exactly.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			if (connectionDetails.isPassiveMode()) {
				ftpClient.enterLocalPassiveMode();
			}
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, "Exception occurred while connecting", exception);
			throw new ZFTPConnectionException(ZFTPConnectionError.FTP_CONNECTION_FAILED,
			                                  new Object[] {exception.getMessage()}, exception);
		}
	}

	@Override
	public InputStream downloadFile() {

		try {
			// If connect never ran, ftpClient is null. The resulting NullPointerException is
			// caught below and reported as a download failure.
			InputStream inputStream = ftpClient.retrieveFileStream(connectionDetails.getSourceFilePath());
			if (inputStream == null) {
				throw new IOException("FTP server refused the download: " + ftpClient.getReplyString());
			}
			return inputStream;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred while downloading file", e);
			throw new ZFTPConnectionException(ZFTPConnectionError.FTP_FILE_DOWNLOAD_FAILED, null, e);
		}
	}

	@Override
	public void close() {

		// Logout and disconnect sit in separate tries so a failed logout still disconnects. close
		// returns quietly if connect never ran or the client is already disconnected.
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				ftpClient.logout();
			} catch (Exception ignored) {
			}
			try {
				ftpClient.disconnect();
				LOGGER.log(Level.FINE, "Disconnected from FTP server");
			} catch (Exception ignored) {
			}
		}

		LOGGER.log(Level.FINE, "Closed ftp connection");
	}
}
