/*
 * Wraps a fixed char array as a read-only java.sql.Clob whose content can be read whole, as a
 * character stream or as ISO-8859-1 bytes; the write, search, substring and truncate calls all
 * throw SQLException.
 */
package br.com.meldaria.jape.dao;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class ClobColumn implements Clob {
	private char[] chars;

	/**
	 * Keeps the array as given, without copying it, so later changes the caller makes to that
	 * array show through in every read.
	 */
	public ClobColumn(char[] chars) {
		this.chars = chars;
	}

	/**
	 * The empty value holds one NUL char, so length() reports 1, not 0.
	 */
	public static ClobColumn buildEmptyClob() {
		return new ClobColumn(new char[] { 0 });
	}

	public void free() throws SQLException {
	}

	public InputStream getAsciiStream() throws SQLException {
		try {
			// ISO-8859-1 is single-byte, so each char becomes exactly one byte, and chars with no
			// mapping become the charset's replacement byte; the checked encoding exception is
			// rethrown as SQLException with its cause.
			return new ByteArrayInputStream(new String(chars)
					.getBytes("ISO-8859-1"));
		} catch (Exception e) {
			SQLException error = new SQLException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	public Reader getCharacterStream() throws SQLException {
		return new StringReader(new String(chars));
	}

	public Reader getCharacterStream(long pos, long length) throws SQLException {
		return null;
	}

	public String getSubString(long pos, int length) throws SQLException {
		throw new SQLException(
				"getSubString(long pos, int length) n\u00e3o implementado.");
	}

	/**
	 * Counts chars, not bytes.
	 */
	public long length() throws SQLException {
		return chars.length;
	}

	public long position(String searchstr, long start) throws SQLException {
		throw new SQLException(
				"position(String searchstr, long start) n\u00e3o implementado.");
	}

	public long position(Clob searchstr, long start) throws SQLException {
		throw new SQLException(
				"position(Clob searchstr, long start) n\u00e3o implementado.");
	}

	public OutputStream setAsciiStream(long pos) throws SQLException {
		throw new SQLException(
				"setAsciiStream(long pos) n\u00e3o implementado.");
	}

	public Writer setCharacterStream(long pos) throws SQLException {
		throw new SQLException(
				"setCharacterStream(long pos) n\u00e3o implementado.");
	}

	public int setString(long pos, String str) throws SQLException {
		throw new SQLException(
				"setString(long pos, String str) n\u00e3o implementado.");
	}

	public int setString(long pos, String str, int offset, int len)
			throws SQLException {
		throw new SQLException(
				"setString(long pos, String str, int offset, int len) n\u00e3o implementado.");
	}

	public void truncate(long len) throws SQLException {
		throw new SQLException(
				"truncate(long len) n\u00e3o implementado.");
	}
}
