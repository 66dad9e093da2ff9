/*
 * Integration tests for SFTP against an embedded Apache SSHD server rooted at a temporary
 * directory that holds the shared CSV. The server accepts the password secret or the generated
 * ECDSA client key, and its host key is captured for fingerprint pinning. sftp builds an
 * SFTPConnection through the factory with optional proxy and key auth and turns off strict
 * host-key checking. Each test then reuses FTPConnectionTest.download to connect, fetch and close.
 * A one-shot SOCKS5 relay checks that a session can be tunnelled through a proxy.
 */
package com.zoho.ftp.connection;

import static com.zoho.ftp.connection.FTPConnectionTest.CONTENT;
import static com.zoho.ftp.connection.FTPConnectionTest.download;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.zoho.ftp.constants.ZFTPConnectionConstants.FTPConnectionType;
import com.zoho.ftp.error.ZFTPConnectionError;
import com.zoho.ftp.error.ZFTPConnectionException;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPProxyDetails;
import com.zoho.ftp.util.SFTPPrivateKeyAuthDetails;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SFTPConnectionTest {

	@TempDir
	static Path dir;
	static SshServer sshd;
	static PublicKey hostKey;

	@BeforeAll
	static void startServer() throws Exception {
		Files.writeString(dir.resolve("sales.csv"), CONTENT);
		// The private key is written encrypted with phrase, matching the passphrase the key test
		// supplies; id.pub becomes the server's authorized keys.
		KeyPair clientKey = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
		clientKey.writePrivateKey(dir.resolve("id").toString(), "phrase".getBytes());
		clientKey.writePublicKey(dir.resolve("id.pub").toString(), "test");
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Any user name is accepted as long as the password is secret.
		sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
		sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(dir.resolve("id.pub")));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Remote paths resolve inside dir, so sales.csv names the file written above.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir));
		sshd.start();
		// The server's public host key, used later to compute the fingerprint that the pinning
		// test approves.
		hostKey = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
	}

	@AfterAll
	static void stopServer() throws IOException {
		sshd.stop();
	}

	static SFTPConnection sftp(String file, String password, FTPProxyDetails proxy, SFTPPrivateKeyAuthDetails auth) {
		FTPConnectionDetails details = new FTPConnectionDetails(file, "127.0.0.1", sshd.getPort(), "user", password, false, false, true);
		SFTPConnection connection = (SFTPConnection) FTPConnectionFactory.create(FTPConnectionContext.builder(details)
		        .type(FTPConnectionType.SFTP).properties(new FTPConnectionProperties()).proxyDetails(proxy).authDetails(auth).build());
		// Every connection starts with StrictHostKeyChecking set to no through the JSON session
		// config; the pinning test adds its own settings on top.
		connection.setSessionConfigFromJSON(new JSONObject().put("StrictHostKeyChecking", "no"));
		return connection;
	}

	@Test
	void passwordFetchesFileUnchanged() throws Exception {
		assertEquals(CONTENT, download(sftp("sales.csv", "secret", null, null)));
	}

	@Test
	void privateKeyFetchesFile() throws Exception {
		SFTPPrivateKeyAuthDetails auth = new SFTPPrivateKeyAuthDetails(0, dir.resolve("id").toString(), "phrase");
		// The password is wrong, so a successful download shows the private key was used for
		// login.
		assertEquals(CONTENT, download(sftp("sales.csv", "wrong", null, auth)));
	}

	@Test
	void socks5ProxyCarriesSession() throws Exception {
		AtomicBoolean carried = new AtomicBoolean();
		// The proxy credentials match what the relay demands, and carried proves the session
		// really passed through it.
		FTPProxyDetails proxy = new FTPProxyDetails("127.0.0.1", startSocksProxy(carried), "proxyuser", "proxypass");
		assertEquals(CONTENT, download(sftp("sales.csv", "secret", proxy, null)));
		assertTrue(carried.get());
	}

	@Test
	void hostKeyPinningAddsOnlyTheApprovedKey() throws Exception {
		// Both connections share this file. The rejected one runs first so the file is checked
		// while it is still empty.
		Path knownHosts = dir.resolve("known_hosts");
		SFTPConnection rejected = sftp("sales.csv", "secret", null, null);
		rejected.setKnownHostsFile(knownHosts.toString());
		rejected.setApprovedFingerprint("SHA256:AAAA");
		// An unmatched fingerprint must fail with FTP_SSH_HOSTKEY_NOT_APPROVED and status 400. The
		// known-hosts file must then exist, since readString would throw otherwise, but hold
		// nothing.
		ZFTPConnectionException e = assertThrows(ZFTPConnectionException.class, () -> download(rejected));
		assertEquals(ZFTPConnectionError.FTP_SSH_HOSTKEY_NOT_APPROVED, e.getErrorCode());
		assertEquals(400, e.getErrorCode().getHttpStatus());
		assertEquals("", Files.readString(knownHosts));

		SFTPConnection pinned = sftp("sales.csv", "secret", null, null);
		pinned.setKnownHostsFile(knownHosts.toString());
		// With the real fingerprint approved, the download succeeds and the host key's base64
		// body, the second field of its OpenSSH line, appears in the file.
		pinned.setApprovedFingerprint(KeyUtils.getFingerPrint(hostKey));
		assertEquals(CONTENT, download(pinned));
		assertTrue(Files.readString(knownHosts).contains(PublicKeyEntry.toString(hostKey).split(" ")[1]));
	}

	@Test
	void failuresCarryTheirErrorCodes() {
		// Without key auth, a wrong password fails in connect. A missing path gets through connect
		// and fails at download.
		ZFTPConnectionException login = assertThrows(ZFTPConnectionException.class,
		        () -> download(sftp("sales.csv", "wrong", null, null)));
		assertEquals(ZFTPConnectionError.FTP_CONNECTION_FAILED, login.getErrorCode());
		ZFTPConnectionException missing = assertThrows(ZFTPConnectionException.class,
		        () -> download(sftp("missing.csv", "secret", null, null)));
		assertEquals(ZFTPConnectionError.FTP_FILE_DOWNLOAD_FAILED, missing.getErrorCode());
	}

	// One-connection SOCKS5 relay demanding proxyuser/proxypass; sets carried once it connects to the target.
	static int startSocksProxy(AtomicBoolean carried) throws IOException {
		// Listens on loopback with a free port and a backlog of 1. The port is returned while the
		// thread waits in accept, and the listener closes after the single session.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (listener; Socket client = listener.accept()) {
				DataInputStream in = new DataInputStream(client.getInputStream());
				OutputStream out = client.getOutputStream();
				// Two bytes are read as one short. For the bytes 05 02 the mask keeps 2, and then
				// those two method bytes are skipped.
				in.readFully(new byte[in.readUnsignedShort() & 0xff]); // version, method count, methods
				// Picks username/password authentication for the client.
				out.write(new byte[] {5, 2});
				// Skips the sub-negotiation version byte. The user name and password each arrive
				// as a length byte followed by the text.
				in.readUnsignedByte();
				String user = new String(in.readNBytes(in.readUnsignedByte()));
				String password = new String(in.readNBytes(in.readUnsignedByte()));
				boolean accepted = user.equals("proxyuser") && password.equals("proxypass");
				// Status 0 accepts and 1 rejects. On rejection, the return closes the client
				// socket.
				out.write(new byte[] {1, (byte) (accepted ? 0 : 1)});
				if (!accepted) {
					return;
				}
				in.readFully(new byte[4]); // version, CONNECT, reserved, domain-name address type
				// The target host arrives as a length-prefixed name, followed by the port as two
				// big-endian bytes.
				String host = new String(in.readNBytes(in.readUnsignedByte()));
				try (Socket target = new Socket(host, in.readUnsignedShort())) {
					// The success reply must reach the client before any relayed bytes, so it is
					// written first. carried is only set after the target socket has connected.
					out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
					carried.set(true);
					// A second thread copies client to target while this thread copies target to
					// client. When the target stream ends, the target socket and then the client
					// socket close.
					new Thread(() -> {
						try {
							in.transferTo(target.getOutputStream());
						} catch (IOException ignored) {
						}
					}).start();
					target.getInputStream().transferTo(out);
				}
			} catch (IOException ignored) {
			}
		}).start();
		return listener.getLocalPort();
	}
}
