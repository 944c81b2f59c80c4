/*
 * Maps each field under modification to a two-element array holding the old value at index 0 and
 * the new value at index 1, and falls back to the value object for fields that are not changing.
 */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.HashMap;
import java.util.StringTokenizer;

public class ModifingFields extends HashMap<String, Object[]> {
	private static final long serialVersionUID = -6205226648561898557L;
	private DynamicVO vo;
	private boolean reavaliate;

	public ModifingFields(DynamicVO vo) {
		this.vo = vo;
	}

	/**
	 * Only fields present in the map have a new value; any other field throws.
	 */
	public Object getNewValue(String fieldName) {
		if (!this.isModifing(fieldName)) {
			throw new IllegalStateException("Propriedade não está em alteração: " + fieldName);
		} else {
			return this.get(fieldName)[1];
		}
	}

	/**
	 * An unchanged field's old value is its current value in the value object.
	 */
	public Object getOldValue(String fieldName) {
		if (!this.isModifing(fieldName)) {
			return this.vo.getProperty(fieldName);
		} else {
			return this.get(fieldName)[0];
		}
	}

	public boolean isModifing(String fieldName) {
		return this.containsKey(fieldName);
	}

	/**
	 * Names are split on commas without trimming, so "a, b" checks " b" with its leading space.
	 */
	public boolean isModifingAny(String fieldList) {
		StringTokenizer tokenizer = new StringTokenizer(fieldList, ",");

		while (tokenizer.hasMoreTokens()) {
			if (this.containsKey(tokenizer.nextToken())) {
				return true;
			}
		}

		return false;
	}

	public boolean isReavaliate() {
		return this.reavaliate;
	}

	public void setReavaliate(boolean reavaliate) {
		this.reavaliate = reavaliate;
	}
}
