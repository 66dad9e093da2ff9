/*
 * Runs a one-off download. It describes a server and a source file path, builds a plain FTP
 * connection context with default properties, and lets the factory choose the connection class. It
 * then connects, reads the whole remote file into memory and prints it. Try-with-resources closes
 * the stream before the connection.
 */
package com.zoho.ftp;

import com.zoho.ftp.connection.FTPConnection;
import com.zoho.ftp.connection.FTPConnectionContext;
import com.zoho.ftp.connection.FTPConnectionFactory;
import com.zoho.ftp.connection.FTPConnectionProperties;
import com.zoho.ftp.connection.SFTPConnection;
import com.zoho.ftp.constants.ZFTPConnectionConstants;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPConnectionUtil;
import com.zoho.ftp.util.FTPProxyDetails;
import com.zoho.ftp.util.SFTPPrivateKeyAuthDetails;

import java.io.InputStream;
import java.io.StringWriter;

/**
 * FTPConnectionType is not imported; it is reachable unqualified through the implemented constants
 * interface.
 */
class SampleClass implements ZFTPConnectionConstants {
    public static void main(String[] args) throws Exception {
        FTPConnectionDetails	connectionDetails = new FTPConnectionDetails("inputfiles/StoreSales.csv", 
                "ftp.example" ,21,"sampleuser","YOUR_PASSWORD", false, false, true);

        // --- Proxy ---
        FTPProxyDetails         proxyDetails      = new FTPProxyDetails("proxy.example", 3128,"proxyuser","YOUR_PROXY_PASSWORD");

        // --- SFTP private key ---
        SFTPPrivateKeyAuthDetails authDetails     = null;

        // --- Advanced connection properties (defaults) ---
        FTPConnectionProperties connectionProperties = new FTPConnectionProperties();

        // FTP  — no proxy
        FTPConnectionContext connectionContext = FTPConnectionContext.builder(connectionDetails).type(FTPConnectionType.FTP).properties(connectionProperties).build();

        try (FTPConnection connection = FTPConnectionFactory.create(connectionContext)) {
            // Host-key settings are read inside connect(), so they must be set before it; with
            // type FTP this branch is skipped.
            if (connection instanceof SFTPConnection) {
                // SFTP: trust only host keys saved in known_hosts or matching this SHA256 fingerprint (a placeholder)
                ((SFTPConnection) connection).setKnownHostsFile("known_hosts");
                ((SFTPConnection) connection).setApprovedFingerprint("SHA256:YOUR_HOST_KEY_FINGERPRINT");
            }

            connection.connect();

            try (InputStream inp = connection.downloadFile(); StringWriter dataString = new StringWriter(); ) {
                // The whole file is buffered in a StringWriter, so memory use grows with the file
                // size.
                FTPConnectionUtil.writeInputStreamToOutputWriter(inp, dataString);
                System.out.println(dataString);
            }
        }
    }
}
