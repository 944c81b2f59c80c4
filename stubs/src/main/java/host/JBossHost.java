// Stands in for the JBoss 4 host, which cannot run here: it gives Jape the JNDI context (with the
// EJB container's local homes, see EJBContainer), the JTA transaction manager and the DataSource
// (BTM over MariaDB), the MBeanServer, and an EJB deployer that announces one deployed jar holding
// META-INF/jape-cfg.xml.
package host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import org.jboss.deployment.DeploymentInfo;
import org.jboss.metadata.ApplicationMetaData;

import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.jdbc.PoolingDataSource;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;

public class JBossHost {

	public static final String DATA_SOURCE = "java:/JapeDS";

	public static final ObjectName JAPE_NAME = name("jboss.jape:service=Jape");

	private static PoolingDataSource dataSource;

	/**
	 * JNDI (the EJB container's, see EJBContainer), the transaction manager under
	 * java:jboss/TransactionManager and the DataSource under the name the provider descriptor
	 * names. A second call does nothing.
	 */
	public static synchronized void startServices() {
		if (dataSource != null)
			return;
		System.setProperty("java.naming.factory.initial", EJBContainer.class.getName());
		bitronix.tm.Configuration conf = TransactionManagerServices.getConfiguration();
		conf.setServerId("jape");
		conf.setJournal("null");
		conf.setJndiUserTransactionName("java:jboss/TransactionManager");
		dataSource = new PoolingDataSource();
		dataSource.setUniqueName(DATA_SOURCE);
		dataSource.setClassName("bitronix.tm.resource.jdbc.lrc.LrcXADataSource");
		dataSource.setMaxPoolSize(10);
		dataSource.setAllowLocalTransactions(true);
		dataSource.getDriverProperties().setProperty("driverClassName", "org.mariadb.jdbc.Driver");
		dataSource.getDriverProperties().setProperty("url", System.getProperty("jape.db.url",
				"jdbc:mariadb://127.0.0.1:3306/jape?useMysqlMetadata=true&nullDatabaseMeansCurrent=true"));
		dataSource.getDriverProperties().setProperty("user", "jape");
		dataSource.getDriverProperties().setProperty("password", "jape");
		dataSource.init();
		TransactionManagerServices.getTransactionManager();
	}

	/**
	 * Registers and starts the Jape MBean as the service controller does, then deploys a jar that
	 * holds META-INF/jape-cfg.xml as the EJB deployer does.
	 */
	public static MBeanServer deploy() throws Exception {
		startServices();
		MBeanServer server = MBeanServerFactory.createMBeanServer("jboss");
		server.registerMBean(new Jape(), JAPE_NAME);
		EJBDeployer deployer = new EJBDeployer();
		ObjectName deployerName = new ObjectName("jboss.ejb:service=EJBDeployer");
		server.registerMBean(deployer, deployerName);
		server.invoke(JAPE_NAME, "start", null, null);

		DeploymentInfo info = new DeploymentInfo(buildJar().toURI().toURL(), null, server);
		info.metaData = new ApplicationMetaData();
		Notification notification = new Notification("org.jboss.deployment.SubDeployer.start", deployerName, 1);
		notification.setUserData(info);
		deployer.sendNotification(notification);
		return server;
	}

	/**
	 * The deployed jar holds the program's own META-INF/jape-cfg.xml, the one built beside this
	 * class, not another copy that comes first on the classpath.
	 */
	private static File buildJar() throws Exception {
		File jar = File.createTempFile("jape-deploy", ".jar");
		jar.deleteOnExit();
		URL classes = JBossHost.class.getProtectionDomain().getCodeSource().getLocation();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				InputStream cfg = new URL(classes, "META-INF/jape-cfg.xml").openStream()) {
			out.putNextEntry(new ZipEntry("META-INF/jape-cfg.xml"));
			cfg.transferTo(out);
		}
		return jar;
	}

	/**
	 * Number of the DAO's fields whose column was read from the database.
	 */
	public static int columnCount(EntityDAO dao) {
		int count = 0;
		for (Iterator ite = dao.getFieldDescriptorsForDatabaseLoad().iterator(); ite.hasNext();) {
			if (((EntityPropertyDescriptor) ite.next()).getColumnMetadata() != null)
				count++;
		}
		return count;
	}

	public static void main(String[] args) throws Exception {
		MBeanServer server = deploy();
		Map providers = EntityDAOLocator.getSingleton().getAllDAOS();
		for (Iterator ite = providers.entrySet().iterator(); ite.hasNext();) {
			Map.Entry provider = (Map.Entry) ite.next();
			System.out.println("provider " + provider.getKey());
			for (Iterator daos = ((Map) provider.getValue()).values().iterator(); daos.hasNext();) {
				EntityDAO dao = (EntityDAO) daos.next();
				System.out.println("  entity " + dao.getEntity().getName() + ": " + columnCount(dao) + " columns");
			}
		}
		server.invoke(JAPE_NAME, "stop", null, null);
		TransactionManagerServices.getTransactionManager().shutdown();
	}

	private static ObjectName name(String name) {
		try {
			return new ObjectName(name);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public interface EJBDeployerMBean {
	}

	/**
	 * Unlike the JBoss EJB deployer, which deploys the EJB jars it is given, this one has an empty
	 * body: it only broadcasts the start notification that deploy builds and sends through it.
	 */
	public static class EJBDeployer extends NotificationBroadcasterSupport implements EJBDeployerMBean {
	}
}
