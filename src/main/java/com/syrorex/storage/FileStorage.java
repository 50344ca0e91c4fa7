package com.syrorex.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores data in a folder on disk. Files are mapped to key names and must be less than 2GB
 * in size.
 */
public class FileStorage implements Storage
{
	/**
	 * Keys mirror the plain files in the storage folder, and every put and remove updates this set
	 * with the disk. contains and list read only the set.
	 */
	private Set<String> _files = null;
	private static final String STORAGE_FOLDER = "storage";

	/*=============================================================
	 *  Constructors
	 *=============================================================*/

	/**
	 * Creates or loads the storage mechanism. If a folder called <b>storage</b>
	 * exists, it will be traversed to build the table.
	 */
	public FileStorage()
	{
		try
		{
			// The relative path resolves against the process working directory.
			File folder = new File(STORAGE_FOLDER);
			if(!folder.exists() && !folder.mkdirs()) throw new Exception("Problem creating new data storage folder");
			if(!folder.isDirectory()) throw new Exception("Storage folder is not a directory");
			_files = buildStorageHashSet(folder);
		}
		catch(Exception e)
		{
			// On any setup failure, storage starts empty but usable, so later calls never see a
			// null set.
			_files = new HashSet<String>();
		}
	}

	/**
	 * Creates the dictionary of file names found in this directory for use with lookup
	 * @param folder The directory to process for files
	 * @return A set of the file names found
	 */
	private Set<String> buildStorageHashSet(File folder)
	{
		Set<String> keys = new HashSet<String>();
		for(String file : folder.list())
		{
			String path = folder.getPath() + "/" + file; 
			// Subdirectories are skipped, so only plain files become keys.
			if(!new File(path).isDirectory()) 
			{
				keys.add(file);
			}
		}
		return keys;
	}

	/**
	 * Creates and returns the path to the file
	 * @param key The key representing the file
	 * @return Returns the relative path to the file
	 */
	private String getFilePath(String key) { return STORAGE_FOLDER + "/" + key; }
	
	/*=============================================================
	 *  Public Methods
	 *=============================================================*/
	
	/**
	 * @see Storage#get(String)
	 */
	@Override
	public byte[] get(String key)
	{
		try
		{
			if(!contains(key)) throw new Exception("Storage does not contain key: " + key);
			File file = new File(getFilePath(key));
			// The int cast is why files must stay under 2GB.
			byte[] data = new byte[(int)file.length()];
			FileInputStream is = new FileInputStream(file);
			is.read(data);
			is.close();
			return data;
		}
		catch(Exception e)
		{
		}
		return null;
	}

	/**
	 * @see Storage#put(String, byte[])
	 */
	@Override
	public void put(String key, byte[] data)
	{
		try
		{
			File file = new File(getFilePath(key));
			// Data goes to a temp file in the storage folder first, so a failed write leaves the
			// stored file for the key untouched.
			File temp = File.createTempFile("put", ".tmp", file.getParentFile());
			try
			{
				FileOutputStream os = new FileOutputStream(temp);
				try
				{
					os.write(data);
				}
				finally
				{
					os.close();
				}
				
				// renameTo can fail on some platforms when the target exists, so the old entry is
				// removed before the rename.
				if(contains(key)) 
					remove(key);
				
				if(!temp.renameTo(file)) throw new Exception("Problem storing data for key: " + key);
				_files.add(key);
			}
			finally
			{
				// After a successful rename nothing is left at the temp path. After a failure this
				// deletes the partial temp file.
				temp.delete();
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * @see Storage#contains(String)
	 */
	@Override
	public boolean contains(String key)
	{
		return _files.contains(key);
	}

	/**
	 * @see Storage#remove(String)
	 */
	@Override
	public void remove(String key)
	{
		try
		{
			// A key missing from the set is ignored, even if a file of that name exists on disk.
			if(!_files.contains(key)) throw new Exception("Key not found in file dictionary");
			File file = new File(getFilePath(key));
			if(file.exists())
			{
				file.delete();
			}
			_files.remove(key);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * @see Storage#list()
	 */
	@Override
	public String[] list()
	{
		// Returns a new array, so later puts and removes do not change it.
		return _files.toArray(new String[_files.size()]);
	}

	/**
	 * @see com.syrorex.Component#start()
	 */
	public void start()
	{
	}

	/**
	 * @see com.syrorex.Component#stop()
	 */
	public void stop()
	{
	}
}
