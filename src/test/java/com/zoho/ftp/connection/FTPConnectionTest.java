/*
 * Integration tests against an embedded Apache FtpServer on loopback with three listeners: plain,
 * explicit FTPS and implicit FTPS. All listeners share one user and one home directory holding a
 * small CSV. Each test calls fetch, which builds connection details for the chosen listener and
 * runs a connection through the factory, connect, download and close. It then compares the text
 * with CONTENT or checks the error code. An ftplet records whether the last download's data
 * channel was encrypted.
 */
package com.zoho.ftp.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ftp.constants.ZFTPConnectionConstants.FTPConnectionType;
import com.zoho.ftp.error.ZFTPConnectionError;
import com.zoho.ftp.error.ZFTPConnectionException;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPConnectionUtil;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FTPConnectionTest {

	static final String CONTENT = "id,store,amount\n1,North,10.50\n2,South,7.25\n";

	@TempDir
	static Path home;
	static FtpServer server;
	static FtpServerFactory serverFactory = new FtpServerFactory();
	/**
	 * Written on the server's ftplet thread and read on the test thread, hence volatile.
	 */
	static volatile boolean lastDownloadSecure;

	@BeforeAll
	static void startServer() throws Exception {
		Files.writeString(home.resolve("sales.csv"), CONTENT);
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		serverFactory.getUserManager().save(user);
		SslConfigurationFactory sslFactory = new SslConfigurationFactory();
		// The keystore path is relative to the working directory, so the tests must run from the
		// project root.
		sslFactory.setKeystoreFile(new File("src/test/resources/localhost.p12"));
		sslFactory.setKeystorePassword("changeit");
		SslConfiguration ssl = sslFactory.createSslConfiguration();
		// fetch later looks up each listener's port by these names.
		serverFactory.addListener("default", listener(null, false));
		serverFactory.addListener("explicit", listener(ssl, false));
		serverFactory.addListener("implicit", listener(ssl, true));
		serverFactory.setFtplets(new HashMap<>(Map.of("secure", new DefaultFtplet() {
			@Override
			public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) {
				// Runs when a download starts, so each download overwrites the flag.
				lastDownloadSecure = session.getDataConnection().isSecure();
				return FtpletResult.DEFAULT;
			}
		})));
		server = serverFactory.createServer();
		server.start();
	}

	static org.apache.ftpserver.listener.Listener listener(SslConfiguration ssl, boolean implicit) {
		ListenerFactory factory = new ListenerFactory();
		factory.setServerAddress("127.0.0.1");
		// Port 0 lets the OS pick a free port; fetch reads the bound port from the listener after
		// the server starts.
		factory.setPort(0);
		factory.setSslConfiguration(ssl);
		factory.setImplicitSsl(implicit);
		return factory.createListener();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	static String fetch(FTPConnectionType type, String listener, String host, String file, String password,
	                    boolean implicitSSL, boolean sslTrustAll) throws Exception {
		int port = serverFactory.getListener(listener).getPort();
		// Passive mode is always on here. The constructor order is file, host, port, user,
		// password, implicitSSL, sslTrustAll, passive.
		FTPConnectionDetails details = new FTPConnectionDetails(file, host, port, "user", password, implicitSSL, sslTrustAll, true);
		return download(FTPConnectionFactory.create(
		        FTPConnectionContext.builder(details).type(type).properties(new FTPConnectionProperties()).build()));
	}

	static String download(FTPConnection connection) throws Exception {
		// The connection is closed even when connect or the download throws, and the stream is
		// closed before the connection.
		try (connection) {
			connection.connect();
			StringWriter writer = new StringWriter();
			try (InputStream in = connection.downloadFile()) {
				FTPConnectionUtil.writeInputStreamToOutputWriter(in, writer);
			}
			return writer.toString();
		}
	}

	@Test
	void ftpFetchesFileUnchanged() throws Exception {
		assertEquals(CONTENT, fetch(FTPConnectionType.FTP, "default", "localhost", "sales.csv", "secret", false, false));
	}

	@Test
	void explicitFtpsVerifiesCertificateAndProtectsData() throws Exception {
		// Reset first so a download from an earlier test cannot satisfy the later check.
		lastDownloadSecure = false;
		assertEquals(CONTENT, fetch(FTPConnectionType.FTPS, "explicit", "localhost", "sales.csv", "secret", false, false));
		assertTrue(lastDownloadSecure);
		ZFTPConnectionException e = assertThrows(ZFTPConnectionException.class,
		        () -> fetch(FTPConnectionType.FTPS, "explicit", "127.0.0.1", "sales.csv", "secret", false, false));
		assertEquals(ZFTPConnectionError.FTP_CONNECTION_FAILED, e.getErrorCode());
	}

	@Test
	void implicitFtpsWithTrustAllFetchesFile() throws Exception {
		// With sslTrustAll set, connecting by IP address is expected to succeed, unlike the
		// explicit test without it.
		assertEquals(CONTENT, fetch(FTPConnectionType.FTPS, "implicit", "127.0.0.1", "sales.csv", "secret", true, true));
	}

	@Test
	void failuresCarryTheirErrorCodes() {
		// A wrong password fails in connect with HTTP status 408. A missing file gets through
		// connect and fails when retrieveFileStream returns null.
		ZFTPConnectionException login = assertThrows(ZFTPConnectionException.class,
		        () -> fetch(FTPConnectionType.FTP, "default", "localhost", "sales.csv", "wrong", false, false));
		assertEquals(ZFTPConnectionError.FTP_CONNECTION_FAILED, login.getErrorCode());
		assertEquals(408, login.getErrorCode().getHttpStatus());
		ZFTPConnectionException missing = assertThrows(ZFTPConnectionException.class,
		        () -> fetch(FTPConnectionType.FTP, "default", "localhost", "missing.csv", "secret", false, false));
		assertEquals(ZFTPConnectionError.FTP_FILE_DOWNLOAD_FAILED, missing.getErrorCode());
	}
}
