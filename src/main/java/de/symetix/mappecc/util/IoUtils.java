package de.symetix.mappecc.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class for dealing with streams.
 * 
 * 
 */
public final class IoUtils {

	private IoUtils() {
		/* private Utility class */
	}

	/**
	 * Loops because a single read may return fewer bytes than requested. It keeps reading until
	 * nofBytes have arrived, and throws EOFException if the stream ends before.
	 */
	public static byte[] readFromStream(InputStream inputStream, int nofBytes) throws IOException {
		byte[] res = new byte[nofBytes];
		// NOTE: theoretically this could be a busy wait-loop, but that should
		// not harm us in practice.
		int bytesRead = 0;
		while (bytesRead < nofBytes) {
			int curBytesRead = inputStream.read(res, bytesRead, nofBytes - bytesRead);
			if (curBytesRead < 0) {
				throw new EOFException();
			}
			bytesRead += curBytesRead;
		}
		if (bytesRead != nofBytes) {
			// This is impossible...
			throw new IllegalStateException();
		}

		return res;
	}

}
