/*
 * Collects Message objects per thread through one shared instance. pushMessage adds to the current
 * thread's collection, created on first use. popMessages returns that collection and detaches it,
 * so the next push starts a new one. getMessageByID searches any message collection for the first
 * message with a given id.
 */
package br.com.meldaria.jape.util;

import com.meldaria.util.ThreadLocalsRemover;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PersistenceTierMessages {
	public static class Message implements Serializable{

		/**
		 * Extra values attached to the message, keyed by name.
		 */
		private Map properties;
		private String id;
		private String message;

		public Message(String message, String id) {
			this.message = message;
			this.id = id;
			this.properties = new HashMap();
		}
		public String getId() {
			return id;
		}
		public String getMessage() {
			return message;
		}
		public Object getProperty(String name) {
			return properties.get(name);
		}
		public void putProperty(String name, Object vale) {
			properties.put(name, vale);
		};
		
	}
	
	private static PersistenceTierMessages singletonInstance;
	private ThreadLocal threadLocal = new ThreadLocal(){
		protected synchronized Object initialValue() {
			return new ThreadLocalsRemover.CleanableCollection();
		}
		
	};

	private PersistenceTierMessages() {
	}

	/**
	 * id must not be null; returns null when no message matches.
	 */
	public static Message getMessageByID(Collection msgs, String id){
		Iterator ite = msgs.iterator();
		while (ite.hasNext()) {
			Message msg = (Message) ite.next();
			if(id.equals(msg.getId()))
				return msg;
		}
		return null;
	}
	public static PersistenceTierMessages getSingleton() {
		if(singletonInstance == null)
			singletonInstance = new PersistenceTierMessages();
		return singletonInstance;
	}
	public Collection popMessages() {
		Collection msgs = (Collection) threadLocal.get();
		// Removing the thread value means later pushes on this thread go into a fresh collection,
		// not the one returned.
		threadLocal.remove();
		return msgs == null? new ArrayList(): msgs;
	}
	public void pushMessage(Message msg) {
		Collection msgs = (Collection) threadLocal.get();
		msgs.add(msg);
	}
}
