/*
 * Keeps process-wide connection counters in one shared instance, and every method that touches
 * them is synchronized on it. Creating a connection adds its wait time, raises the open count and
 * updates the peak. Closing lowers the count, and getState copies the peak and the mean.
 */
package br.com.meldaria.jape.util;

/**
 * Classe que centraliza informacoes sobre o uso de conexoes
 */
public class ConnectionStatsInfo {
	private int connectionCreatedCount = 0;
	private long waitTimeConnection = 0;

	private int openedConnections = 0;
	private int maxConcurrentOpenedCon = 0;

	private static ConnectionStatsInfo instance = new ConnectionStatsInfo ();

	public synchronized void connectionWasClosed () {
		openedConnections--;
	}

	public synchronized void connectionWasCreated (long timeElapsed) {
		connectionCreatedCount++;
		waitTimeConnection += timeElapsed;
		openedConnections++;
		if (openedConnections > maxConcurrentOpenedCon) {
			maxConcurrentOpenedCon = openedConnections;
		}
	}

	public synchronized void resetStats () {
		waitTimeConnection = 0;
		maxConcurrentOpenedCon = 0;
	}

	public static ConnectionStatsInfo getInstance () {
		return instance;
	}

	public static class State {
		public double meanWaitTimeForConnection = 0;
		public int maxConcurrentOpenedCon = 0;
	}

	public synchronized State getState () {
		State s = new State ();
		s.maxConcurrentOpenedCon = this.maxConcurrentOpenedCon;
		if (connectionCreatedCount > 0) {
			// The division is done in long before widening to double, so 10 ms over 3 connections
			// gives 3.0, not 3.33.
			s.meanWaitTimeForConnection = waitTimeConnection / connectionCreatedCount;
		}
		return s;
	}
}
