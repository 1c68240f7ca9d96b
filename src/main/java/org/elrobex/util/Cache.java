package org.elrobex.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Named caches of objects, shared by the whole application. A cache is made by the first put
 * under its name.
 */
public class Cache
	{
		private static Hashtable caches = new Hashtable(); // name --> Cache

		private Hashtable entries = new Hashtable();

		/**
		 * Returns null when there is no such cache or no such key in it.
		 */
		public static Object get(String cacheName, Object key)
			{
				Cache cache = getCache(cacheName);
				return (cache != null) ? cache.get(key) : null;
			}

		public static void put(String cacheName, Object key, Object value)
			{
				Cache cache = getCache(cacheName);
				if (cache == null)
					{
						cache = new Cache();
						caches.put(cacheName, cache);
					}
				cache.put(key, value);
			}

		/**
		 * Returns null when nothing was ever put under this name.
		 */
		public static Cache getCache(String cacheName)
			{
				return (Cache)caches.get(cacheName);
			}

		public Enumeration getKeys()
			{
				return entries.keys();
			}

		public Object get(Object key)
			{
				return entries.get(key);
			}

		public void put(Object key, Object value)
			{
				entries.put(key, value);
			}
	}
