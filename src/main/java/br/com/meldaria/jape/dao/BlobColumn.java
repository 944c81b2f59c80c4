package br.com.meldaria.jape.dao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * In-memory Blob backed by a growable byte buffer; only whole-content reads and appends are
 * supported.
 */
public class BlobColumn implements Blob {
	private ByteArrayOutputStream bytes;
	
	public BlobColumn(int size) {
		bytes = new ByteArrayOutputStream(size);
	}
	
	/**
	 * <p>Cria uma instância da classe contendo apenas o byte zero.
	 * @return um BlobColumn com um vetor de tamanho 1 com o byte zero.
	 */
	public static BlobColumn buildEmptyBlob () {
		// Initial capacity 1, then one zero byte is written, so length() reports 1, not 0.
		BlobColumn b = new BlobColumn(1);
		b.bytes.write((int) 0);
		return b;
	}

	public void free() throws SQLException {}

	public InputStream getBinaryStream () throws SQLException {
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	public InputStream getBinaryStream (long pos, long length)
		throws SQLException {
		return null;
	}

	/**
	 * Positions are 1-based, as in JDBC; a full read from 1 returns the whole buffer, anything
	 * else copies a slice.
	 */
	public byte[] getBytes (long pos, int length) throws SQLException {
		if ((pos == 1) && (length
			== bytes.size()))
			return bytes.toByteArray();
		else {
			byte[] result = new byte[length];
			// The buffer is copied once per call; pos - 1 plus length past size() throws from
			// arraycopy.
			System.arraycopy(bytes.toByteArray(), (int)pos - 1, result, 0, length);
			return result;
		}
	}

	public long length() throws SQLException {
		return bytes.size();
	}

	public long position (byte[] pattern, long start) throws SQLException {
		throw new IllegalArgumentException("position n\u00e3o implementado.");
	}

	public long position (Blob pattern, long start) throws SQLException {
		throw new IllegalArgumentException("position n\u00e3o implementado.");
	}

	public OutputStream setBinaryStream (long pos) throws SQLException {
		throw new IllegalArgumentException("setBinaryStream n\u00e3o implementado.");
	}

	public int setBytes (long pos, byte[] bytes) throws SQLException {
		// The pos argument is not used; the whole array is always appended.
		this.bytes.write(bytes, 0, bytes.length);
		return bytes.length;
	}

	public int setBytes (long pos, byte[] bytes, int offset, int len)
		throws SQLException {
		this.bytes.write(bytes, offset, len);
		return len;
	}

	public void truncate (long len) throws SQLException {
		// Keeps the first len bytes; len larger than the current size throws from write.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream((int)len);
		bytes.write(this.bytes.toByteArray(), 0, (int)len);
		this.bytes = bytes;
	}

}
