package com.syrorex.storage;

import com.syrorex.Component;

/**
 * Storage implementations translate keys to data whether in memory or disk
 */
public interface Storage extends Component
{
	/**
	 * Returns data associated with key
	 * @param key
	 * @return The associated data or null if the key doesn't exist
	 */
	public byte[] get(String key);
	
	/**
	 * Associates key with the data in the storage implementation
	 * @param key The key to associate
	 * @param data The data to be stored
	 */
	public void put(String key, byte[] data);
	
	/**
	 * Checks to see whether key is associated with data in the storage implementation
	 * @param key
	 * @return True if the key is associated with data
	 */
	public boolean contains(String key);
	
	/**
	 * Removes associated key and data from the storage implementation
	 * @param key The key to remove
	 */
	public void remove(String key);
	
	/**
	 * Returns all keys in the storage
	 * @return An array of keys
	 */
	public String[] list();
}
