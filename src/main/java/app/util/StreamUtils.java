/*
 * Reads a file or stream fully into a String: the first two collect bytes, close the stream and
 * decode UTF-8 at the end; readUtf8String decodes while reading.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.SneakyThrows;

public class StreamUtils 
{
	public static String readFileToString(final String fileName) throws IOException  
	{
		File file = new File(fileName);
		InputStream in = new FileInputStream(file);		
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		final int READ_BUFFER_SIZE = 4096;
		byte[] buffer = new byte[READ_BUFFER_SIZE];
		int read;
		try {
			while ((read = in.read(buffer)) > 0) 
				sb.write(buffer, 0, read);
		} finally {
			// Runs even when reading throws, so the file is closed either way.
			IoUtils.closeQuietly(in);
		}
		
		// Decoding after all bytes are in keeps multibyte characters split across 4096-byte reads
		// intact.
		return sb.toString("UTF-8");
	}
	
	public static String readStreamToString(final InputStream in) throws IOException  
	{
		
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		final int READ_BUFFER_SIZE = 4096;
		byte[] buffer = new byte[READ_BUFFER_SIZE];
		int read;
		try {
			while ((read = in.read(buffer)) > 0) 
				sb.write(buffer, 0, read);
		} finally {
			// Closes the caller's stream too, so it cannot be reused afterwards.
			IoUtils.closeQuietly(in);
		}
		
		return sb.toString("UTF-8");
	}

	/**
	 * Lets an IOException from reading escape without being declared.
	 */
	@SneakyThrows
	public static String readUtf8String(final InputStream in) {
		final int READ_BUFFER_SIZE = 2 * 1024;
		char[] buffer = new char[READ_BUFFER_SIZE];
		int read;
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		StringBuilder aggregator = new StringBuilder();
		while((read = reader.read(buffer)) >= 0) {
			aggregator.append(buffer, 0, read);
		}

		return aggregator.toString();
	}

}
