/*
 * Connection kinds; FTPConnectionFactory picks the implementation class from these values.
 */
package com.zoho.ftp.constants;

public interface ZFTPConnectionConstants {

	enum FTPConnectionType {
		FTP, FTPS, SFTP
	}
}
