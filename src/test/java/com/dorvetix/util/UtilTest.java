package com.dorvetix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class UtilTest {

	// 4-byte ints in both byte orders (0 = big, 1 = little), 0 at end of file
	@Test
	public void osIntBothOrders() throws Exception {
		File f = File.createTempFile("osint", ".bin");
		f.deleteOnExit();
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		Util.WriteOSInt(raf, 0, 0x01020384);
		Util.WriteOSInt(raf, 1, 0x01020384);
		Util.WriteOSInt(raf, 1, -2);
		raf.seek(0);
		byte[] bs = new byte[8];
		raf.readFully(bs);
		assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0x84, (byte) 0x84, 3, 2, 1 }, bs);
		raf.seek(0);
		assertEquals(0x01020384, Util.ReadOSInt(raf, 0));
		assertEquals(0x01020384, Util.ReadOSInt(raf, 1));
		assertEquals(-2, Util.ReadOSInt(raf, 1));
		assertEquals(0, Util.ReadOSInt(raf, 1));
		raf.close();
	}
}
