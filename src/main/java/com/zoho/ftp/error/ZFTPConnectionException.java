/*
 * Unchecked exception that carries a ZFTPConnectorErrorCode alongside its message and cause.
 */
package com.zoho.ftp.error;

import java.util.Arrays;

import lombok.Getter;

@Getter
public class ZFTPConnectionException extends RuntimeException {

	private final ZFTPConnectorErrorCode errorCode;

	public ZFTPConnectionException(ZFTPConnectorErrorCode errorCode, Object[] args, Throwable cause) {
		// The message is the code name plus the args, e.g. name X with args {refused} gives "X
		// [refused]". A null errorCode throws NullPointerException.
		super(errorCode.getName() + (args == null ? "" : " " + Arrays.toString(args)), cause);
		this.errorCode = errorCode;
	}
}
