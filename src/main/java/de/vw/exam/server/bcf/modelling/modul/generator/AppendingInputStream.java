package de.vw.exam.server.bcf.modelling.modul.generator;

import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link AppendingInputStream} extends a given {@link InputStream} by another byte (or byte-Array) after its (natural end).
 *
 */
public class AppendingInputStream extends InputStream {
	/**
	 * The stream to delegate all the normal reading to.
	 */
	private final InputStream inputStreamDelegate;

	/**
	 * The content of the postfix to be appended.
	 *
	 */
	private final byte[] postfix;

	/**
	 * Position (starting with 0) in the bytes of the postfix currently read (i.e., returned at that particular moment).
	 * <br>
	 * <ul>
	 * <li>Negative value means that the <b>delegate-inputstream</b> is browsed currently.
	 * <li>Zero, positive means that the <b>postfix</b> is browsed currently</li>
	 * <li>than: {@link #posInPostfix} is the position of the <b>next</b> byte that will be written</li>.
	 * </ul>
	 *
	 */
	private long posInPostfix = -1;

	/**
	 * Creates a new appending InputStream.
	 *
	 * @param inputStreamDelegate
	 *            An InputStream we delegate all reads to (except the very end of stream, that is when reading is done).
	 * @param postfix
	 *            Array with the content of the postfix to be appended.
	 */
	public AppendingInputStream(InputStream inputStreamDelegate, byte[] postfix) {
		this.inputStreamDelegate = inputStreamDelegate;
		this.postfix = postfix;
	}

	@Override
	public int read() throws IOException {

		int result = -1;

		// A negative position means the delegate is still being read; once it reports end of
		// stream, the first postfix byte is returned in the same call.
		if (posInPostfix < 0) {
			result = inputStreamDelegate.read();

			if (result < 0) {
				// InputStream has ended -> go on with Postfix
				posInPostfix = 0;
			}
		}

		if (posInPostfix >= 0 && posInPostfix < postfix.length) {
			// Masked to 0..255 so bytes above 127 are not returned as negative values, which would
			// be taken for end of stream.
			result = postfix[(int) posInPostfix] & 0xFF;
			++posInPostfix;
		}

		return result;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int result = -1;

		if (posInPostfix < 0) {
			result = inputStreamDelegate.read(b, off, len);

			// Only the end of stream of the delegate switches to the postfix, which is then copied
			// into the buffer in the same call.
			if (result < 0) {
				// InputStream has ended -> go on with Postfix
				posInPostfix = 0;
			}
		}

		if (posInPostfix >= 0 && posInPostfix < postfix.length) {
			// now we have to append parts of the postfix

			// number if bytes of b[] already copied
			int numBytesAlreadyCopied = (result < 0 ? 0 : result);

			// calculate number of bytes to be copied from postfix
			int numBytesToCopyStill = (int) Math.min(len - numBytesAlreadyCopied, postfix.length - posInPostfix);

			// do the actual copy
			System.arraycopy(postfix, (int) posInPostfix, b, off + numBytesAlreadyCopied, numBytesToCopyStill);

			// update the result
			result = numBytesAlreadyCopied + numBytesToCopyStill;

			// store in what direction wo go for next read call
			posInPostfix += numBytesToCopyStill;
		}

		return result;
	}

	@Override
	public long skip(long n) throws IOException {
		long result = 0;

		if (posInPostfix < 0) {
			// skipping in the inputstreamDelegate
			result = inputStreamDelegate.skip(n);
		}

		if (result < n) {
			// we are in the postfix part or at end of inputstreamDelegate (not next time!)

			// calculate number of bytes from postfix to be skipped
			long startInPostfix = Math.max(posInPostfix, 0);
			long skippedInPostfix = Math.min(n - result, postfix.length - startInPostfix);

			// do the actual skip within the postfix
			// this is just incrementing the posInPostfix
			posInPostfix = startInPostfix + skippedInPostfix;

			// update the result
			result += skippedInPostfix;
		}

		return result;
	}

	@Override
	public int available() throws IOException {
		int result;

		if (posInPostfix < 0) {
			// While the delegate is active, the whole postfix counts as available on top of the
			// delegate's bytes.
			result = inputStreamDelegate.available() + postfix.length;
		} else {
			result = postfix.length - (int) posInPostfix;
		}

		return result;
	}

	@Override
	public void close() throws IOException {
		inputStreamDelegate.close();
	}

	@Override
	public synchronized void reset() throws IOException {
		inputStreamDelegate.reset();
		// Rewinds only the delegate; the postfix is replayed once the delegate ends again.
		posInPostfix = -1;
	}
}
