/*
 * Synchronous publish/subscribe keyed by notification name. observerMap maps each name to a map
 * from sender object to a list of observers. Registering with a null sender files the observer
 * under the center itself, which postNotification treats as a wildcard matching any sender.
 * Posting delivers on the caller's thread while holding the observerMap lock, first to observers
 * of the exact sender and then to the wildcard ones. Both remove methods prune emptied lists and
 * name entries so no dead keys remain.
 */
package com.valvodex.generic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class GenNotificationCenter {
	public interface Observer 
	{
		void onNotification(Notification notification);
	}
	
	/**
	 * Inner class with a private constructor, so only the center creates instances; one instance
	 * is shared by every observer reached by a post.
	 */
	public class Notification 
	{
		private String name;
		private Object object;
		private HashMap<String, ?> userInfo;
		
		private Notification(String aName, Object anObject, HashMap<String, ?> aUserInfo) 
		{
			name = aName;
			object = anObject;
			userInfo = aUserInfo;
		}
		
		public String getName()
		{
			return name;
		}
		public Object getObject()
		{
			return object;
		}
		public HashMap<String, ?> getUserInfo()
		{
			return userInfo;
		}
	}
	
	//@{
    //@name Singleton Methods
	private static GenNotificationCenter shared = null;
    /**
     The Singleton method
     @return An instance of the class.
     */
	public static GenNotificationCenter getSharedCenter() {
		if (shared == null) {
			shared = new GenNotificationCenter();
		}
		
		return shared;
	}
	// @}

    private GenNotificationCenter() {
	}
    
    /**
     * Senders are matched as HashMap keys, so by equals and hashCode rather than identity.
     */
    private HashMap<String,HashMap<Object,CopyOnWriteArrayList<Observer>>> observerMap = new HashMap<String, HashMap<Object,CopyOnWriteArrayList<Observer>>>();

    //@{
    //@brief Add the observer for the given notification name and object.
    public void addObserver(String name, Object object, Observer observer) 
    {
    	if(object == null) {
    		object = this;
    	}

    	synchronized(observerMap)
    	{
    		if(observerMap.get(name) == null)
    		{
    			HashMap<Object,CopyOnWriteArrayList<Observer>> intermediateMap = new HashMap<Object, CopyOnWriteArrayList<Observer>>();
    			observerMap.put(name, intermediateMap);
    		}
    		
    		CopyOnWriteArrayList<Observer> objectObservers = observerMap.get(name).get(object);
    		if(objectObservers == null)
    		{
    			objectObservers = new CopyOnWriteArrayList<Observer>();
    			observerMap.get(name).put(object, objectObservers);
    		}
    		
    		// Adding the same observer twice keeps two entries, so it is notified twice per post
    		// until removed.
    		objectObservers.add(observer);
    	}
    }
    // @}


    //@{
    //@brief Remove the observer from all notifications.
    /**
     @param observer The observer to remove.
     */
    public void removeObserver(Observer observer)
    {
    	synchronized(observerMap)
    	{
    		// removeAll compares by equals and drops every occurrence, so duplicate registrations
    		// go in one call.
    		ArrayList<Observer> observerAsList = new ArrayList<GenNotificationCenter.Observer>();
    		observerAsList.add(observer);

    		//copy keys collection as it can be modified during enumeration later
    		Set<String> keysIterator=	new LinkedHashSet<String>(observerMap.keySet());

    		for (String key : keysIterator)
    		{
    			HashMap<Object,CopyOnWriteArrayList<Observer>> object2CoveredObserversMap = observerMap.get(key);
    			if(object2CoveredObserversMap != null)
    			{
    				// The sender keys are copied as well because entries are removed inside this
    				// loop; iterating the live key set would throw
    				// ConcurrentModificationException.
    				Set<Object> itr = new LinkedHashSet<Object>(object2CoveredObserversMap.keySet());

    				for (Object object : itr) 
    				{
    					CopyOnWriteArrayList<Observer> observerList = object2CoveredObserversMap.get(object);
    					if(observerList != null)
    					{
    						observerList.removeAll(observerAsList);
    						if(observerList.size() == 0)
    						{
    							object2CoveredObserversMap.remove(object);
    						}
    					}
    				}
    				if(object2CoveredObserversMap.size() == 0)
    				{
    					observerMap.remove(key);
    				}
    			}
    		}
		}
    }
    
    public void removeObserver(final Observer observer, final String name, final Object object)
    {
    	synchronized(observerMap)
    	{
    		ArrayList<Observer> observerAsList = new ArrayList<GenNotificationCenter.Observer>();
    		observerAsList.add(observer);

    		// Only this name is searched, and the observer is taken out under every sender filed
    		// for it.
    		HashMap<Object,CopyOnWriteArrayList<Observer>> object2CoveredObserversMap = observerMap.get(name);
    		if(object2CoveredObserversMap != null)
    		{
    			Set<Object> itr = new LinkedHashSet<Object>(object2CoveredObserversMap.keySet());

    			for (Object currentObject : itr) 
    			{
    				CopyOnWriteArrayList<Observer> observerList = object2CoveredObserversMap.get(currentObject);
    				if(observerList != null)
    				{
    					observerList.removeAll(observerAsList);
    					if(observerList.size() == 0)
    					{
    						object2CoveredObserversMap.remove(currentObject);
    					}
    				}
    			}
    			if(object2CoveredObserversMap.size() == 0)
    			{
    				observerMap.remove(name);
    			}
    		}
		}
    }
    // @}

    //@{
    //@brief Fire the given notification on the given object with user info
    /**
     @param name The name identifying this notification.
     @param object The object notifying
     */
    public void postNotification(final String name, final Object object, final HashMap<String,?> userInfo)
    {
    	synchronized(observerMap)
    	{
    		// Example: A registered for ("x", null) and B for ("x", S). Posting ("x", S) reaches B
    		// then A. Posting ("x", T) or ("x", null) reaches only A, because null senders are
    		// never stored as keys.
    		Notification notification = new Notification(name, object, userInfo);
    		
    		HashMap<Object,CopyOnWriteArrayList<Observer>> object2CoveredObserversMap = observerMap.get(name);
    		if(object2CoveredObserversMap != null)
    		{
    			CopyOnWriteArrayList<Observer> observerList = object2CoveredObserversMap.get(object);
    			if(observerList != null)
    			{
    				// The lock is reentrant and CopyOnWriteArrayList iterators walk a snapshot, so
    				// an observer may add or remove observers from onNotification on this thread
    				// without disturbing the current delivery. An exception thrown by an observer
    				// ends the post and skips the remaining observers.
    				Iterator<Observer> itr = observerList.iterator();    				
    				while (itr.hasNext()) {
    					Observer observer = itr.next();
    					observer.onNotification(notification);
    				}
    			}


    			// Wildcard observers, filed under the center by addObserver, receive every
    			// notification of this name.
    			observerList = object2CoveredObserversMap.get(this);
    			if(observerList != null)
    			{
    				Iterator<Observer> itr = observerList.iterator();    				
    				while (itr.hasNext()) {
    					Observer observer = itr.next();
    					observer.onNotification(notification);
    				}
    			}
    		}
		}
    }
    // @}

}
