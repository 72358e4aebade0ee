/*
 * Immutable description of one chunk of a file cipher job: where to read, where to write and how
 * many bytes.
 */
package com.pridefen.uem.encryption.crypto.engine.internals;

public class CipherBatch {

	private long readOffset;
	private long writeOffset;
	private long batchLength;

	public CipherBatch(long readOffset, long writeOffset, long batchLength) {
		this.readOffset = readOffset;
		this.batchLength = batchLength;
		this.writeOffset = writeOffset;
	}

	public long getReadOffset() {
		return readOffset;
	}

	public long getWriteOffset() {
		return writeOffset;
	}

	public long getBatchLength() {
		return batchLength;
	}

	/**
	 * Equality and hash use only readOffset and batchLength, so batches that differ just in
	 * writeOffset count as equal. For example, readOffset 4096 with length 1024 hashes to
	 * 31*4096+1024 = 128000.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;

		if (!(o instanceof CipherBatch)) return false;

		CipherBatch that = (CipherBatch) o;

		if (readOffset != that.readOffset) return false;
		return batchLength == that.batchLength;

	}

	@Override
	public int hashCode() {
		int result = (int) (readOffset ^ (readOffset >>> 32));
		result = 31 * result + (int) (batchLength ^ (batchLength >>> 32));
		return result;
	}
}
