/*
 * Reads one line from a RandomAccessFile by pulling chunks into temp_bs and appending them to the
 * pooled ByteBuffer until a '\n' shows up, then seeks back to just past that '\n' so the next call
 * starts on the next line. lObj.l gets the number of bytes consumed. Every exit path hands bb and
 * temp_bs back to their pools.
 */
package com.dorvetix.io;

import com.dorvetix.util.ByteBuffer;
import com.dorvetix.util.LongObj;
import com.dorvetix.util.cache.ByteArrayPoolManager;
import com.dorvetix.util.cache.ByteBufferPoolManager;

import java.io.RandomAccessFile;

public class ReadLineInput {
	public static byte[] ReadLine(RandomAccessFile ins, boolean bAddRN,
			LongObj lObj, ByteBuffer bb, byte[] temp_bs) 
	{
		if (bb != null) 
		{
			bb.clear();
		}
		int i = 0;
		byte[] bs_ret = null;
		boolean isReturn = false;
		// Counts the raw bytes of the line, "\r\n" included, even when they are stripped below.
		lObj.l = 0l;
		int iNPos = 0;
		try {
			// read() fills the whole chunk and can run past the '\n', so curPos tracks the true
			// line end for the seek. Example: start 100, 64 bytes read, '\n' at index 9, so curPos
			// becomes 110 and the pointer moves back from 164 to 110.
			long curPos = ins.getFilePointer();
			while (true) {
				i = ins.read(temp_bs);
				// At end of file a partial line is returned unstripped; an empty buffer gives
				// null.
				if (i == -1) {
					// last line
					if (bb.size() > 0) {
						lObj.l += bb.size();
						bs_ret = bb.getBuffer();
						ByteBufferPoolManager.SINGLETON.returnObject(bb);
						ByteArrayPoolManager.SINGLETON.returnObject(temp_bs);
						return bs_ret;
					} else {
						ByteBufferPoolManager.SINGLETON.returnObject(bb);
						ByteArrayPoolManager.SINGLETON.returnObject(temp_bs);
						return null;
					}
				}

				// begin find "\n"
				iNPos = 0;
				for (; iNPos < i && temp_bs[iNPos] != '\n'; iNPos++)
					;

				if (iNPos < i) {
					// found '\n'
					curPos += iNPos + 1;
					ins.seek(curPos);
					bb.add(temp_bs, 0, iNPos + 1);

					lObj.l += bb.size();
					int iSize = 0;
					// Removes the whole trailing run of '\r' and '\n', so "abc\r\n" becomes "abc".
					if (!bAddRN)
					{
						// strip trailing "\r" and "\n"
						while (true) {
							iSize = bb.size();
							if (iSize < 1) {
								break;
							}
							byte tempByte = bb.get(iSize - 1);
							if (tempByte == '\n' || tempByte == 13)// 13:\r
							{
								bb.remove(iSize - 1, 1);
							} else {
								break;
							}
						}
					}

					bs_ret = bb.getBuffer();
					ByteBufferPoolManager.SINGLETON.returnObject(bb);
					ByteArrayPoolManager.SINGLETON.returnObject(temp_bs);
					return bs_ret;
				} else {
					// not found '\n'
					curPos += i;
					bb.add(temp_bs, 0, i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ByteBufferPoolManager.SINGLETON.returnObject(bb);
			ByteArrayPoolManager.SINGLETON.returnObject(temp_bs);
			return null;
		}
	}
}
