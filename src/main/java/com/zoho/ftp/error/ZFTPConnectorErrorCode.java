/*
 * Immutable error descriptor; Lombok @Value makes equality compare code, name and HTTP status.
 */
package com.zoho.ftp.error;

import lombok.Value;

@Value
public class ZFTPConnectorErrorCode {

	int code;
	String name;
	int httpStatus;
}
