/*
 * Writes DynamicVOs through an EntityDAO. create inserts the entity, sets its primary key on a
 * fresh entity context, runs post-creation, refreshes the VO and stores the context in the VO
 * under "_$entity_context_". update needs that stored context and raises IllegalStateException
 * without it. It copies the VO into the context's instance and rebinds the key if the instance
 * reports a changed primary key.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.ejbcontainer.EntityInstance;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

public class EntitySaver {
	private EntityDAO dao;

	private EntitySaver(EntityDAO dao) {
		this.dao = dao;
	}

	public static EntitySaver build(EntityDAO dao) {
		EntitySaver es = new EntitySaver(dao);
		return es;
	}

	public void create(DynamicVO vo) throws Exception {
		EntityContainer.JapeEntityContext jectx = dao.getEntityContainer().buildJapeEntityContext();

		// The key returned by the insert is set on the context before post-creation runs.
		EntityPrimaryKey key = dao.insertEntity(jectx.getInstance(), (EntityVO) vo);
		jectx.setPk(key);
		dao.runPostCreation(jectx.getInstance(), (EntityVO) vo);
		// Refills the VO from the instance, so values set during insert or post-creation show up
		// in the caller's VO.
		jectx.getInstance().fillValueObject((EntityVO) vo);
		vo.setProperty("_$entity_context_", jectx);
	}

	public void update(DynamicVO vo) throws Exception {
		EntityContainer.JapeEntityContext jectx = (EntityContainer.JapeEntityContext) vo
		        .getProperty("_$entity_context_");
		if (jectx == null) {
			throw new IllegalStateException("VO não foi carregado via EntityQuery");
		}

		EntityInstance ei = jectx.getInstance();

		dao.setValueObject((EntityVO) vo, ei);

		// When the write changed the primary key, the context is moved to the new key and the VO
		// is refreshed from the instance.
		if (ei.isPkHasChanged()) {
			EntityPrimaryKey newKey = (EntityPrimaryKey) vo.getPrimaryKey();
			jectx.setPk(newKey);
			ei.fillValueObject((EntityVO) vo);
		}
	}
}
