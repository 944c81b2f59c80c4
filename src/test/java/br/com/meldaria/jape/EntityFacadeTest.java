package br.com.meldaria.jape;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.*;

import org.jdom.Element;
import org.junit.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import host.JBossHost;

public class EntityFacadeTest {

	static {
		JBossHost.startServices();
	}

	EntityFacade f = new EntityFacade("xml.entity.metadata");

	String name = "F" + System.nanoTime();

	List<BigDecimal> create(JapeSession.SessionHandle h, int n) throws Exception {
		List<BigDecimal> keys = new ArrayList<>();
		h.execWithTX(() -> {
			for (int i = 0; i < n; i++) {
				DynamicVO vo = (DynamicVO) f.getDefaultValueObjectInstance("Cliente");
				vo.setProperty("NOME", name);
				vo.setProperty("EMAIL", "e" + i);
				keys.add(((DynamicVO) f.createEntity("Cliente", (EntityVO) vo).getValueObject()).asBigDecimal("CODCLI"));
			}
		});
		return keys;
	}

	FinderWrapper byName() {
		return new FinderWrapper("Cliente", "this.NOME = ?", new Object[] { name });
	}

	@Test
	public void crudThroughEntityFacade() throws Exception {
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			List<BigDecimal> keys = create(h, 3);
			assertEquals(keys.get(0).add(BigDecimal.ONE), keys.get(1));
			Map m = Collections.singletonMap("CODCLI", keys.get(2));
			EntityPrimaryKey pk = f.getPrimaryKeyFromMap("Cliente", m);
			Element e = new Element("Cliente").addContent(new Element("CODCLI").setText(keys.get(2).toString()));
			assertEquals(pk, f.getPrimaryKeyFromXMLElement("Cliente", e));
			assertEquals("e2", ((DynamicVO) f.findEntityByPrimaryKeyAsVO("Cliente", pk)).asString("EMAIL"));
			f.clearSessionCache("Cliente");
			assertEquals("e2", ((DynamicVO) f.findEntityByPrimaryKey("Cliente", keys.get(2)).getValueObject()).asString("EMAIL"));
			assertEquals(3, f.findByDynamicFilter("Cliente", "this.NOME = '" + name + "'").size());
			h.execWithTX(() -> {
				f.removeEntity("Cliente", new Object[] { keys.get(0) });
				assertEquals(2, f.removeByCriteria(byName()));
			});
			assertTrue(f.findByDynamicFinderAsVO(byName()).isEmpty());
		} finally {
			JapeSession.close(h);
		}
	}

	/** Order by, max results and pages (the MySQL branch): each page in order, and whether more follow. */
	@Test
	public void finderOrdersLimitsAndPages() throws Exception {
		JapeSession.SessionHandle h = JapeSession.open();
		try {
			create(h, 5);
			FinderWrapper fw = byName();
			fw.setOrderBy("EMAIL DESC");
			fw.setMaxResults(2);
			assertEquals("[e4, e3]", emails(f.findByDynamicFinderAsVO(fw)));
			List<String> seen = new ArrayList<>();
			for (int p = 0; p < 3; p++) {
				FinderWrapper.Pagination pg = new FinderWrapper.Pagination();
				pg.setPage(p);
				pg.setPageSize(2);
				fw = byName();
				fw.setOrderBy("EMAIL DESC");
				fw.setPagination(pg);
				seen.add(emails(f.findByDynamicFinderAsVO(fw)) + pg.hasMore());
			}
			assertEquals("[[e4, e3]true, [e2, e1]true, [e0]false]", seen.toString());
			h.execWithTX(() -> f.removeByCriteria(byName()));
		} finally {
			JapeSession.close(h);
		}
	}

	static String emails(Collection c) {
		List<String> l = new ArrayList<>();
		for (Object o : c)
			l.add(((DynamicVO) o).asString("EMAIL"));
		return l.toString();
	}
}
