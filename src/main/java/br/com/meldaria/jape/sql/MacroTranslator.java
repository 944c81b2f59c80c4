package br.com.meldaria.jape.sql;

/**
 * Traduz as macros de um comando SQL para o dialeto do banco de dados.
 * <p>
 * Nenhuma macro é conhecida nesta árvore, por isso um comando é deixado exatamente como está.
 */
public class MacroTranslator {

	public static void translate(int dialect, StringBuffer sql, String databaseVendor, String databaseUserName) {
	}

	public static void translate(int dialect, StringBuffer sql) {
		// Same as the four-argument form, with vendor and user name left null.
		translate(dialect, sql, null, null);
	}
}
