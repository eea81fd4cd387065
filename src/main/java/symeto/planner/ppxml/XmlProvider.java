/*
 * Wraps an XML input stream and keeps its first bytes in a growing buffer, so that callers can
 * peek at the start of the document with getFirstChars. Both constructors call initialize, which
 * reads 64 bytes and takes the encoding named in the XML declaration. getFirstChars later uses
 * that encoding to decode the buffer. Growing the buffer consumes bytes from the same stream.
 */
package symeto.planner.ppxml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import symeto.planner.common.Debug;

public class XmlProvider {
	private final InputStream is;
	private final String      fileName;
	private String            encoding;
	private byte[]            buffer;
	
	/**
	 * If the file cannot be opened, the stream stays null, nothing is ever buffered, and
	 * getFirstChars returns null for any positive size.
	 */
	XmlProvider (File file) {
		fileName = file.getName();
		InputStream lis = null;
		try { 
				lis = new FileInputStream(file);
		} catch (Exception e) {
			Debug.error("XmlProvider Exception " + e.getLocalizedMessage());
		}
		is = lis;
		initialize();
	}
	
	XmlProvider (InputStream pis) {
		fileName = "";
		is = pis;
		initialize();
	}

	private final void initialize () {
		encoding = null;
		buffer = new byte[0];
		if ( increaseBuffer(64) ) {
			String s = new String(buffer);
			// If encoding="UTF-8" starts at index 20, the index becomes 30, the first letter of
			// the name. When the attribute is absent, indexOf gives -1, so the index is 9, which
			// fails the test below.
			int encodingIndex = s.indexOf("encoding=") + 10; 		// encoding="UTF-xx"
			if ( encodingIndex > 16 ) {
				int endIndex = s.indexOf('"', encodingIndex + 1); // 16 = <?xml version="1.0"
				if ( endIndex > encodingIndex )
					encoding = s.substring(encodingIndex, endIndex);
			} else {
				Debug.trace("XmlProvider encodingIndex<=16 " + encodingIndex);
			}
		}
	}
	
	private boolean increaseBuffer(int size) {
		int diff = size - buffer.length;
		boolean b = false;
		if (is != null && diff >= 0) {
			try {
				byte[] newBuffer = Arrays.copyOf(buffer, size);
				int readCount = is.read(newBuffer , buffer.length, diff);
				buffer = newBuffer;
				b = readCount >= diff;
			} catch (Exception exception) {
				Debug.warning("XmlProvider increaseBuilder Exception " + exception.getLocalizedMessage());
			}
		}
		return b;
	}
	
	public String getFirstChars( int size ) {
		String s = null;
		try {
			if ( size > buffer.length ) {
				if ( !increaseBuffer(size) )
					return null;
			}
			if ( encoding == null )
				s = new String (buffer);
			else
				s = new String (buffer, encoding);
		} catch (UnsupportedEncodingException e) {
			Debug.trace("XmlProvider getFirstChars Encoding exception " + encoding);
			s = new String(buffer);
		}
		return s;
	}
	
	public String getFileName () {
		return fileName;
	}

	void close () {
		try {
			if (is != null) is.close();
		} catch (Exception e) {
			Debug.warning("XmlProvider close Exception " + e.getLocalizedMessage());
		}
	}
	
}
