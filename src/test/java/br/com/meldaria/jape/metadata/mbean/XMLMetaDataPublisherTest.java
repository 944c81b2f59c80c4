/*
 * Starts an XMLMetaDataPublisher on the test descriptors file and checks that the
 * "xml.entity.metadata" provider then holds exactly Cliente and Pedido; the TreeSet sorts the
 * names so the expected string is fixed.
 */
package br.com.meldaria.jape.metadata.mbean;

import static org.junit.Assert.assertEquals;

import java.util.TreeSet;

import org.junit.Test;

import br.com.meldaria.jape.metadata.MetaDataProviderFactory;

public class XMLMetaDataPublisherTest {

	@Test
	public void startRegistersTheEntitiesOfTheDescriptors() throws Exception {
		XMLMetaDataPublisher publisher = new XMLMetaDataPublisher();
		publisher.setDescriptorPath("resources/descriptors.xml");
		publisher.start();
		assertEquals("[Cliente, Pedido]", new TreeSet(MetaDataProviderFactory.getInstance()
				.getMetaDataProvider("xml.entity.metadata").getEntities().keySet()).toString());
	}
}
