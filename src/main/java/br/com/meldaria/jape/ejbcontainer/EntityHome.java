/*
 * Implements PersistentLocalHomeEntity with bodies that do no work. create, findByPrimaryKey and
 * every finder return null whatever argument they get, and remove returns without acting. Callers
 * therefore receive null rather than entities or collections. No state is kept, so every instance
 * behaves the same.
 */
package br.com.meldaria.jape.ejbcontainer;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.bmp.PersistentLocalHomeEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.ReferenceFinder;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.EntityVO;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public class EntityHome implements PersistentLocalHomeEntity {

	public PersistentLocalEntity create(EntityVO vo) throws CreateException {
		return null;
	}

	@Override
	public Collection findByDynamicFilter(String statement) throws FinderException {
		return null;
	}

	@Override
	public Collection findByDynamicFilter(FinderWrapper finderWrapper)
			throws FinderException {
		return null;
	}

	public PersistentLocalEntity findByPrimaryKey(EntityPrimaryKey pk)
			throws FinderException {
		return null;
	}
	@Override
	public Collection findByReferenceFinder(ReferenceFinder refFinder)
			throws FinderException {
		return null;
	}

	public void remove(Object key) throws RemoveException, EJBException {		
	}
}
