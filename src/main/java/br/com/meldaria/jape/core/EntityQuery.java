/*
 * Fluent query over an EntityDAO. param, where, orderBy, maxResults and forUpdate store settings.
 * result or iterateOnResult then turn them into a forward-only FinderWrapper, run dao.findEntities
 * and pass each DynamicVO to a callback. The statement the finder used is closed once iteration
 * ends, including when the callback throws.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.FinalWrapper;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class EntityQuery {
	private EntityDAO dao;
	private String criteria;
	private String orderby;
	private Collection params;
	private int maxResults;
	private boolean forUpdate;

	private EntityQuery(EntityDAO dao) {
		this.dao = dao;
		// Arguments keep the order of the param calls and bind positionally to the criteria.
		params = new ArrayList();
	}

	public EntityQuery param(Object value) {
		params.add(value);
		return this;
	}
	
	public EntityQuery forUpdate() {
		forUpdate = true;
		return this;
	}
	
	public EntityQuery maxResults(int max) {
		this.maxResults = max;
		return this;
	}
	
	public EntityQuery where(String s) {
		this.criteria = s;
		return this;
	}
	
	public EntityQuery orderBy(String orderby) {
		this.orderby = orderby;
		return this;
	}

	public static EntityQuery build(EntityDAO dao) {
		// Only DAOs with load-on-find enabled are accepted; others raise IllegalStateException.
		if (!dao.isUseLoadOnFind()) {
			throw new IllegalStateException("Entidade '" + dao.getEntityName() + "' não usa loadOnFind");
		}
		
		EntityQuery no = new EntityQuery(dao);
		return no;
	}

	public DynamicVO result() throws Exception {
		// The callback keeps the first row and returns false to stop, so this returns the first
		// result, or null when nothing matches.
		FinalWrapper fw = new FinalWrapper();
		iterateOnResult(new ResultIterator() {
			@Override
			public boolean onNext(DynamicVO vo) {
				fw.setWrapperReference(vo);
				return false;
			}
		});
		return (DynamicVO) fw.getWrapperReference();
	}
	
	public void iterateOnResult(ResultIterator rite) throws Exception {
		Statement stm = null;
		try {
			FinderWrapper f = buildFinder();
			Collection result = dao.findEntities(f);
			// The statement is read only after a successful find; if findEntities throws, stm
			// stays null and nothing is closed here.
			stm = f.getUsedStm();
			if (!result.isEmpty()) {
				boolean keepIterating = true;
				Iterator ite = result.iterator();
				while (keepIterating && ite.hasNext()) {
					DynamicVO vo = (DynamicVO) ite.next();
					// A false return stops iteration early.
					keepIterating = rite.onNext(vo);
				}
			}
		} finally {
			if (stm != null) {
				try {
					stm.close();
				} catch (Exception e) {}
			}
		}
	}

	private FinderWrapper buildFinder() {
		FinderWrapper f = new FinderWrapper(dao.getEntityName(), this.criteria);
		f.setFowardOnly(true);
		f.setForUpdate(forUpdate);
		// Finder arguments are set only when at least one param was added.
		if (!params.isEmpty()) {
			f.setFinderArguments(params.toArray());
		}
		if (orderby != null && orderby.length() > 0) {
			f.setOrderBy(orderby);
		}
		// Zero or a negative value means no row limit is set.
		if (maxResults > 0) {
			f.setMaxResults(maxResults);
		}

		return f;
	}
	
	public interface ResultIterator {
		public boolean onNext(DynamicVO vo);
	}
}
