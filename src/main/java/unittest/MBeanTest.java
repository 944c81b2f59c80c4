/*
 * Starts an XML metadata publisher from a descriptor file, then fetches the provider named
 * "xml.entity.metadata" from the factory and builds a DAO for each entity it holds, with the
 * publisher started before the lookup.
 */
package unittest;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.metadata.mbean.XMLMetaDataPublisher;

import java.util.Iterator;
import java.util.Map;

public class MBeanTest {

	public static void main(String[] args) {
		try {
			XMLMetaDataPublisher metadataProvider;

			metadataProvider = new XMLMetaDataPublisher();
			metadataProvider.setDescriptorPath("resources/descriptors.xml");
			metadataProvider.start();

			MetaDataProviderFactory factory = MetaDataProviderFactory.getInstance();
			MetaDataProvider provider = factory.getMetaDataProvider("xml.entity.metadata");
			Map entities = provider.getEntities();
			Iterator iterator = entities.entrySet().iterator();
			while (iterator.hasNext()) {
				// Only map values are used, cast to EntityMetaData, so a value of another type
				// throws ClassCastException.
				EntityMetaData beanMetaData = (EntityMetaData) ((Map.Entry) iterator.next()).getValue();
				// building a DAO for each published entity exercises its metadata
				EntityDAO dao = new EntityDAO(beanMetaData);
			}
		} catch (Exception ex) {
			// Any failure in startup, lookup or DAO construction is printed here, ending the loop
			// early, and main then returns normally.
			ex.printStackTrace();
		}
	}

}
