/*
 * Checks the entity tree built from Pedido, and that its Cliente relationship is a local
 * reference. tree flattens a node into text of the form "description[child child]", going down
 * recursively.
 */
package br.com.meldaria.jape.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import br.com.meldaria.jape.metadata.EntityTreeNode;
import br.com.meldaria.jape.wrapper.JapeFactory;
import host.JBossHost;

public class EntityDAOTreeTest {

	/** Pedido -> Cliente -> Pedidos: the cycle back to Cliente is not followed. */
	@Test
	public void treeFollowsReferencesUntilACycle() throws Exception {
		JBossHost.startServices();
		// The tree goes Pedido, then its Cliente, then that Cliente's Pedidos, whose fields are
		// leaves.
		assertEquals("Pedido[CODCLI DTPED NUPED OBS VLRTOT Cliente[CODCLI DTCAD EMAIL NOME Pedidos[CODCLI DTPED NUPED OBS VLRTOT]]]",
				tree(JapeFactory.getEntityFacade().getDAOInstance("Pedido").buildEntityTree()));
		assertTrue(JapeFactory.getEntityFacade().getDAOInstance("Pedido").getRelationshipManager("Cliente").isLocalReference());
	}

	static String tree(EntityTreeNode n) {
		String s = n.getDescription();
		if (!n.isLeaf()) {
			s += "[";
			for (Object c : n.getChildren())
				s += (s.endsWith("[") ? "" : " ") + tree((EntityTreeNode) c);
			s += "]";
		}
		return s;
	}
}
