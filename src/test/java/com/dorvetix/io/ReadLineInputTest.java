/*
 * Checks ReadLineInput.ReadLine on a CRLF file whose middle line is longer than the 1024-byte
 * scratch buffer, so a line spanning several reads is covered.
 */
package com.dorvetix.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Test;

import com.dorvetix.util.ByteBuffer;
import com.dorvetix.util.LongObj;

public class ReadLineInputTest {

	// CRLF lines are split and stripped (or kept), the consumed count includes the line end, a last line without one is returned
	@Test
	public void readsCrlfLines() throws Exception {
		File f = File.createTempFile("lines", ".txt");
		f.deleteOnExit();
		StringBuffer sb = new StringBuffer("a\r\n");
		for (int i = 0; i < 1500; i++)
			sb.append('x');
		sb.append("\r\nlast");
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(sb.toString().getBytes());
		fos.close();
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		LongObj lo = new LongObj();
		ByteBuffer bb = new ByteBuffer();
		byte[] tmp = new byte[1024];
		assertEquals("a\r\n", new String(ReadLineInput.ReadLine(raf, true, lo, bb, tmp)));
		assertEquals(3, lo.l);
		assertEquals(1500, ReadLineInput.ReadLine(raf, false, lo, bb, tmp).length);
		// 1502 is that call's 1500 bytes plus the CRLF, not a running total after the first 3.
		assertEquals(1502, lo.l);
		assertEquals("last", new String(ReadLineInput.ReadLine(raf, false, lo, bb, tmp)));
		assertNull(ReadLineInput.ReadLine(raf, false, lo, bb, tmp));
		raf.close();
	}
}
