package br.com.meldaria.jape.util;

import com.meldaria.util.StringUtils;

/**
 * Substituição de texto dentro de um StringBuffer.
 */
public class StringBufferUtil {

	/**
	 * Troca from por to em buf: todas as ocorrências, ou só a primeira quando replaceAll é false.
	 */
	public static void replaceString(String from, String to, StringBuffer buf, boolean replaceAll) {
		// buf is edited in place, and nothing is returned to the caller.
		StringUtils.replaceString(from, to, buf, replaceAll);
	}
}
