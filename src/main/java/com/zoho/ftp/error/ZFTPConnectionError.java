/*
 * Defines shared error constants for FTP connection failures, each pairing a numeric code and a
 * name with a servlet HTTP status; as interface fields they are implicitly public, static and
 * final.
 */
package com.zoho.ftp.error;

import javax.servlet.http.HttpServletResponse;

public interface ZFTPConnectionError {	
	ZFTPConnectorErrorCode FTP_CONNECTION_FAILED = new ZFTPConnectorErrorCode(500001,"FTP_CONNECTION_FAILED",HttpServletResponse.SC_REQUEST_TIMEOUT);	
	ZFTPConnectorErrorCode FTP_CONNECTION_TIMED_OUT = new ZFTPConnectorErrorCode(500002,"FTP_CONNECTION_TIMED_OUT",HttpServletResponse.SC_REQUEST_TIMEOUT);
	ZFTPConnectorErrorCode FTP_FILE_DOWNLOAD_FAILED = new ZFTPConnectorErrorCode(500003,"FTP_FILE_DOWNLOAD_FAILED",HttpServletResponse.SC_REQUEST_TIMEOUT);
	/**
	 * Unlike the three constants above, which all use request timeout (408), an unapproved SSH
	 * host key maps to bad request (400).
	 */
	ZFTPConnectorErrorCode FTP_SSH_HOSTKEY_NOT_APPROVED = new ZFTPConnectorErrorCode(500004,"FTP_SSH_HOSTKEY_NOT_APPROVED",HttpServletResponse.SC_BAD_REQUEST);
}
