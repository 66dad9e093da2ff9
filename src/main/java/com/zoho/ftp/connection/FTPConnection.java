/*
 * Call order for a connection is connect, then downloadFile, then close through AutoCloseable.
 */
package com.zoho.ftp.connection;

import java.io.InputStream;

public interface FTPConnection extends AutoCloseable {

	void connect();

	InputStream downloadFile();
}
