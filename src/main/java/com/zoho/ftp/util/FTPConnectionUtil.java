/*
 * Copies a byte stream into a Writer as UTF-8 text, reading to end of stream and then flushing.
 * Neither the stream nor the writer is closed here.
 */
package com.zoho.ftp.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class FTPConnectionUtil {

	private FTPConnectionUtil() {
	}

	public static void writeInputStreamToOutputWriter(InputStream inputStream, Writer writer) throws IOException {
		new InputStreamReader(inputStream, StandardCharsets.UTF_8).transferTo(writer);
		writer.flush();
	}
}
