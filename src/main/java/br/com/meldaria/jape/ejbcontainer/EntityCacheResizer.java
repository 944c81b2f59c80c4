/*
 * Runs one background daemon thread that, every two minutes, asks each DAO's entity container to
 * resize its entity cache. startTask starts the thread only when no task is held. endTask drops
 * the task and interrupts the thread, which then leaves its loop at the next interrupt check or by
 * breaking out of its sleep.
 */
package br.com.meldaria.jape.ejbcontainer;

import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EntityCacheResizer {

	private static Task task;
	private static Thread t;

	public static void startTask() {
		if (task == null) {
			task = new Task();
			t = new Thread(task, "Jape Cache Resizer");
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Clearing task first lets a later startTask create a new thread even while the old one is
	 * still winding down.
	 */
	public static void endTask() {
		task = null;
		if (t != null) {
			t.interrupt();
			t = null;
		}
	}

	private static class Task implements Runnable {

		@Override
		public void run() {
			Jape.log("Inicializando EntityCacheCleanTask...");
			try {
				while (!Thread.currentThread().isInterrupted()) {
					// 60000 * 2 is 120000 ms. An interrupt during this sleep throws
					// InterruptedException, which the catch below prints before the end log.
					Thread.sleep(60000 * 2);

					Map daosByProvider = EntityDAOLocator.getSingleton()
							.getAllDAOS();
					Iterator ite = daosByProvider.entrySet().iterator();

					while (ite.hasNext() && !Thread.currentThread().isInterrupted()) {
						// The provider's DAO map is copied before iterating, so entries added or
						// removed meanwhile do not affect this pass.
						Map daos = new HashMap(
								(Map) ((Map.Entry) ite.next()).getValue());
						Iterator iteDao = daos.entrySet().iterator();

						while (iteDao.hasNext() && !Thread.currentThread().isInterrupted()) {
							EntityDAO dao = (EntityDAO) ((Map.Entry) iteDao
									.next()).getValue();

							if (!dao.getEntity().useEntityBean()
									&& dao.getEntityContainer() != null)
								dao.getEntityContainer()
										.adjustEntityCacheSize();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Jape.log("EntityCacheCleanTask finalizada.");
		}
	}
}
