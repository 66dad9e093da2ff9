/*
 * Extends the Apache Commons Net FTPS client so every new data connection is checked against the
 * control connection. The public key of the server's leaf certificate must be equal on both
 * sockets, otherwise opening fails with an IOException.
 */
package com.zoho.ftp.connection;

import java.io.IOException;
import java.net.Socket;
import java.security.PublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPSClient;

// FTPS client that refuses a data channel whose peer certificate public key differs
// from the control channel's.
public class ZFTPSClient extends FTPSClient {

	public ZFTPSClient(boolean implicit, SSLContext context) {
		super(implicit, context);
	}

	@Override
	protected Socket _openDataConnection_(String command, String arg) throws IOException {
		Socket socket = super._openDataConnection_(command, arg);
		if (socket instanceof SSLSocket && _socket_ instanceof SSLSocket) {
			PublicKey controlKey = ((SSLSocket) _socket_).getSession().getPeerCertificates()[0].getPublicKey();
			PublicKey dataKey = ((SSLSocket) socket).getSession().getPeerCertificates()[0].getPublicKey();
			if (!controlKey.equals(dataKey)) {
				// Closed before throwing so the rejected socket is not left open.
				socket.close();
				throw new IOException("FTPS data channel identity does not match the control channel");
			}
		}
		return socket;
	}
}
