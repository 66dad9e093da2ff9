/*
 * Private-key login settings for SFTP.
 */
package com.zoho.ftp.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SFTPPrivateKeyAuthDetails {

	// 0: private-key auth
	private final int authType;
	// path of the private key file
	private final String privateKey;
	/**
	 * Passphrase that unlocks the key file; the test encrypts its key with the same phrase.
	 */
	private final String passPhrase;
}
