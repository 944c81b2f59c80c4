/*
 * Wraps a BMP entity built on its EntityDAO with a dirty flag that starts false, is set by
 * makeDirty, cleared by makeClean and reported by isModified.
 */
package br.com.meldaria.jape.ejbcontainer;

import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.dao.EntityDAO;

public class EntityInstance extends AbstractBMPEntity {
	private boolean dirty;
	
	public EntityInstance(EntityDAO dao) {
		super(dao);
	}	

	public boolean isModified() {
		return this.dirty;
	}

	@Override
	protected void makeClean() {
		dirty = false;
	}

	@Override
	protected void makeDirty() {
		dirty = true;
	}
}
