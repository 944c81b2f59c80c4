/*
 * Shows a caller testing its own service code with no database: a JapeFactory subclass installed
 * through setFactory makes JapeFactory.dao return wrappers whose create and prepareToUpdate hand
 * back mock fluid VOs over in-memory objects. The @After puts a plain factory back, so the swap
 * does not carry into other tests.
 */
package br.com.meldaria.jape.wrapper.fluid.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.JapeWrapperImpl;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;

public class FluidVOMockTest {

	// the caller's code under test
	static class ClienteService {
		DynamicVO cadastrar(String nome) throws Exception {
			// NOME is set twice; the test expects the last value, Ana, to win on the mock.
			return JapeFactory.dao("Cliente").create().set("NOME", "?").set("CODCLI", BigDecimal.ONE).set("NOME", nome).save();
		}

		void renomear(DynamicVO cliente, String nome) throws Exception {
			JapeFactory.dao("Cliente").prepareToUpdate(cliente).set("NOME", nome).update();
		}
	}

	// the caller's test factory: mocks over in-memory VOs
	static class MockFactory extends JapeFactory {
		/**
		 * The one pojo that every create from this factory writes into, so the test can assertSame
		 * the returned VO.
		 */
		DynamicVOPojo created = new DynamicVOPojo();

		public JapeWrapper createDAO(String entityName) {
			return new JapeWrapperImpl(entityName) {
				public FluidCreateVO create() {
					return new FluidCreateVOMock(created);
				}

				public FluidUpdateVO prepareToUpdate(DynamicVO vo) {
					// The mock takes an EntityVO, so the VO passed in must be one; here it is the
					// pojo filled by create.
					return new FluidUpdateVOMock((EntityVO) vo);
				}
			};
		}
	}

	@After
	public void restoreFactory() {
		JapeFactory.setFactory(new JapeFactory());
	}

	@Test
	public void callerCreatesAndUpdatesThroughMocks() throws Exception {
		MockFactory factory = new MockFactory();
		JapeFactory.setFactory(factory);
		ClienteService service = new ClienteService();
		DynamicVO vo = service.cadastrar("Ana");
		assertSame(factory.created, vo);
		assertEquals("Ana", vo.getProperty("NOME"));
		assertEquals(BigDecimal.ONE, vo.getProperty("CODCLI"));
		// Renaming must change only NOME; CODCLI stays ONE.
		service.renomear(vo, "Bia");
		assertEquals("Bia", vo.getProperty("NOME"));
		assertEquals(BigDecimal.ONE, vo.getProperty("CODCLI"));
	}
}
