/*
 * Downloads one file over SFTP with JSch. connect() opens an SSH session and an sftp channel,
 * downloadFile() streams the configured source path through that channel, and close() tears both
 * down, so connect() must come first. When a known_hosts path is set, strict host-key checking is
 * on. A connect that fails on an unknown or changed key is retried once, only if the key's SHA-256
 * fingerprint equals the approved value; the key is saved first. The known_hosts file is shared
 * between instances and guarded by a class-wide lock.
 */
package com.zoho.ftp.connection;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.zoho.ftp.error.ZFTPConnectionError;
import com.zoho.ftp.error.ZFTPConnectionException;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPProxyDetails;
import com.zoho.ftp.util.SFTPPrivateKeyAuthDetails;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SFTPConnection implements FTPConnection {

	FTPConnectionDetails	connectionDetails;
	FTPConnectionProperties connectionProperties;
	FTPProxyDetails	proxyDetails = null;
	SFTPPrivateKeyAuthDetails authDetails;

	JSch jsch = new JSch();
	Properties sessionConfig = new Properties();

	Session session;
	Channel channel;
	ChannelSftp channelSftp;

	// When set, host-key verification is pinned to this known_hosts file and an
	// unknown or changed key is rejected unless its fingerprint matches approvedFingerprint.
	private String knownHostsFile;
	private String approvedFingerprint;

	private static final Logger LOGGER = Logger.getLogger(SFTPConnection.class.getName());

	public SFTPConnection(FTPConnectionDetails connectionDetails, FTPConnectionProperties connectionProperties,
	                      SFTPPrivateKeyAuthDetails authDetails) {
		this.connectionDetails = connectionDetails;
		this.connectionProperties = connectionProperties;
		this.authDetails = authDetails;
	}

	public SFTPConnection(FTPConnectionDetails connectionDetails, FTPConnectionProperties connectionProperties,
	                      FTPProxyDetails proxyDetails, SFTPPrivateKeyAuthDetails authDetails) {
		this.connectionDetails = connectionDetails;
		this.connectionProperties = connectionProperties;
		this.proxyDetails = proxyDetails;
		this.authDetails = authDetails;
	}

	/**
	 * Every value is stored as its string form, e.g. a JSON number 10 becomes "10", and existing
	 * keys are overwritten; call before connect() so the options reach the session.
	 */
	public void setSessionConfigFromJSON(JSONObject config) throws JSONException {
		Iterator<String> keys = config.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = String.valueOf(config.get(key));
			this.sessionConfig.put(key, value);
		}
	}


	/**
	 * Pins host-key verification to the given known_hosts file
	 * (StrictHostKeyChecking yes). Combined with {@link #setApprovedFingerprint}, an
	 * unknown or changed server key is accepted only when its fingerprint matches the
	 * approved one.
	 *
	 * @param knownHostsFile path to the known_hosts file host keys are trusted from/saved to
	 */
	public void setKnownHostsFile(String knownHostsFile) {
		this.knownHostsFile = knownHostsFile;
	}

	/**
	 * Sets the SHA256 fingerprint of the approved host key. Only honored in combination
	 * with {@link #setKnownHostsFile}. If a connect fails with an unknown or changed host
	 * key whose fingerprint does not match this value, the connection is refused.
	 *
	 * @param approvedFingerprint the approved key SHA256 fingerprint, normally "SHA256:base64"
	 */
	public void setApprovedFingerprint(String approvedFingerprint) {
		this.approvedFingerprint = approvedFingerprint;
	}

	@Override
	public void connect() {

		try {
			if (knownHostsFile != null) {
				// Creates the known_hosts file if missing; serialized across connections.
				synchronized (SFTPConnection.class) {
					// An empty write with CREATE and APPEND creates the file when it is absent and
					// leaves an existing one untouched, so JSch always has a file to read and
					// later save keys into.
					Files.write(Paths.get(knownHostsFile), new byte[0],
							StandardOpenOption.CREATE, StandardOpenOption.APPEND);
					jsch.setKnownHosts(knownHostsFile);
				}
				sessionConfig.put("StrictHostKeyChecking", "yes");
			}
			session = openSession();
			try {
				// Any failure lands here, not only host-key ones; the helper rethrows the original
				// exception unless the server key is unknown or changed.
				session.connect();
			} catch (JSchException jschException) {
				approveHostKeyAndReconnect(jschException);
			}
			// The keep-alive setting is multiplied by 1000 to give milliseconds, e.g. 30 becomes
			// 30000.
			session.setServerAliveInterval(connectionProperties.getControlKeepAliveTimeout() * 1000);
			LOGGER.log(Level.FINE, "Session connected for SFTP server");

			channel = session.openChannel("sftp");
			channel.connect();
			LOGGER.log(Level.FINE, "Channel connected for SFTP server");

		} catch (ZFTPConnectionException zEx) {
			// Rethrown as-is so a host-key rejection keeps its own error code instead of being
			// wrapped as a generic connection failure.
			throw zEx;
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, "Exception occurred while connecting", exception);
			throw new ZFTPConnectionException(ZFTPConnectionError.FTP_CONNECTION_FAILED,
			                                  new Object[] {exception.getMessage()}, exception);
		}
	}

	private Session openSession() throws Exception {
		Session session;
		// Auth type 0 selects private-key login; any other type, or no key details at all, falls
		// back to the password from the connection details.
		if (this.authDetails != null && authDetails.getAuthType() == 0) {
			jsch.addIdentity(this.authDetails.getPrivateKey(), this.authDetails.getPassPhrase());
			session = jsch.getSession(connectionDetails.getUserName(),connectionDetails.getFtpHost(), connectionDetails.getFtpPort());
		} else {
			session = jsch.getSession(connectionDetails.getUserName(), connectionDetails.getFtpHost(), connectionDetails.getFtpPort());
			session.setPassword(connectionDetails.getPassword());
		}
		session.setConfig(sessionConfig);
		if (this.proxyDetails != null) {
			ProxySOCKS5 proxySocks5 = new ProxySOCKS5(this.proxyDetails.getProxyHost(), this.proxyDetails.getProxyPort());
			proxySocks5.setUserPasswd(this.proxyDetails.getProxyUsername(), this.proxyDetails.getProxyPassword());
			session.setProxy(proxySocks5);
		}
		session.setTimeout(connectionProperties.getConnectTimeout());
		return session;
	}

	private void approveHostKeyAndReconnect(JSchException cause) throws Exception {
		// Null when the handshake never got as far as receiving a server key, e.g. an unreachable
		// host, so there is nothing to approve.
		HostKey hostKey = session.getHostKey();
		if (hostKey == null) {
			throw cause;
		}
		HostKeyRepository repository = jsch.getHostKeyRepository();
		// JSch returns the key Base64-encoded; decoding gives the raw key blob that both the
		// repository check and the fingerprint use.
		byte[] hostKeyBlob = Base64.getDecoder().decode(hostKey.getKey());
		int checkResult = repository.check(hostKey.getHost(), hostKeyBlob);
		if (checkResult != HostKeyRepository.NOT_INCLUDED && checkResult != HostKeyRepository.CHANGED) {
			throw cause;
		}
		// OpenSSH-style fingerprint: SHA-256 of the raw key blob in unpadded Base64, giving 43
		// characters after the prefix. With no approved value set, equals() is false and the key
		// is refused.
		String fingerPrint = "SHA256:" + Base64.getEncoder().withoutPadding()
		        .encodeToString(MessageDigest.getInstance("SHA-256").digest(hostKeyBlob));
		if (!fingerPrint.equals(approvedFingerprint)) {
			LOGGER.log(Level.WARNING, "Rejected SFTP host key for {0}", hostKey.getHost());
			throw new ZFTPConnectionException(ZFTPConnectionError.FTP_SSH_HOSTKEY_NOT_APPROVED,
			                                  new Object[] {hostKey.getHost(), fingerPrint}, cause);
		}
		synchronized (SFTPConnection.class) {
			// Removing every key stored for the host before adding lets a changed key replace the
			// old one; the lock matches the one in connect() because the file is shared.
			repository.remove(hostKey.getHost(), null);
			repository.add(hostKey, null);
		}
		// The failed session is discarded and a new one is built with the same config into the
		// field; a second failure propagates to connect() and is wrapped there.
		session.disconnect();
		session = openSession();
		session.connect();
	}

	@Override
	public InputStream downloadFile() {

		try {
			// If connect() was never called the channel is null and the lstat below throws, which
			// is reported as a download failure.
			channelSftp = (ChannelSftp) channel;
			SftpATTRS attrs = channelSftp.lstat(connectionDetails.getSourceFilePath());
			LOGGER.log(Level.FINE, "Listed files from server");
			// A directory yields null rather than an exception, so callers must check the result;
			// lstat does not follow a symlink, so a link is not treated as a directory and get()
			// reads its target.
			if (attrs == null || attrs.isDir()) {
				return null;
			} else {
				return channelSftp.get(connectionDetails.getSourceFilePath());
			}

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred while downloading file", e);
			throw new ZFTPConnectionException(ZFTPConnectionError.FTP_FILE_DOWNLOAD_FAILED, null, e);
		}
	}

	@Override
	public void close() throws Exception {

		// Isolate channel closing
		if (channelSftp != null) {
			try {
				if (channelSftp.isConnected()) {
					channelSftp.exit();
					LOGGER.log(Level.FINE, "Exit channelSftp");
				}
			} catch (Exception ignored) {
			}
		}

		// Isolate channel disconnection
		if (channel != null) {
			try {
				if (channel.isConnected()) {
					channel.disconnect();
					LOGGER.log(Level.FINE, "Disconnected channel");
				}
			} catch (Exception ignored) {
			}
		}

		// Isolate session disconnection
		if (session != null) {
			try {
				if (session.isConnected()) {
					session.disconnect();
					LOGGER.log(Level.FINE, "Disconnected session");
				}
			} catch (Exception ignored) {
			}
		}

		LOGGER.log(Level.FINE, "Closed sftp connection");
	}
}
