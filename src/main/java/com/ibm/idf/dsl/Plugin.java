package com.ibm.idf.dsl;

/**
 * Class for a Infocenter Plug-in.
 */
public class Plugin
{
	/** The plugin name. */
	private String name = null;
	/** The plugin Id. */
	private String id = null;
	/** The plugin version. */
	private String version = null;
	/** If this plugin is a plugin fragment */
	private boolean isFragment = false;
	/** Install size of Plugin */
	private long installSize = 0;
	/** Download size of Plugin */
	private long downloadSize = 0;

	/**
	 * Gets the id of the plugin.
	 * 
	 * @return the plugin's id.
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * Gets the name of the plugin.
	 * 
	 * @return the plugin's name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Gets the version of the plugin.
	 * 
	 * @return the plugin's version.
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * Sets the id of the plugin.
	 * 
	 * @param id the value for the plugin's id.
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * Sets the name of the plugin.
	 * 
	 * @param name the value for the plugin's name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Sets the version of the plugin.
	 * 
	 * @param version the value for the plugin's version.
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * Gets the download size of the plugin.
	 * 
	 * @return the plugin download size.
	 */
	public long getDownloadSize()
	{
		return downloadSize;
	}

	/**
	 * Gets the install size of the plugin.
	 * 
	 * @return the plugin install size.
	 */
	public long getInstallSize()
	{
		return installSize;
	}

	/**
	 * Sets the download size of the plugin.
	 * 
	 * @param size the plugin download size.
	 */
	public void setDownloadSize(long size)
	{
		this.downloadSize = size;
	}

	/**
	 * Sets the install size of the plugin.
	 * 
	 * @param size the plugin install size.
	 */
	public void setInstallSize(long size)
	{
		this.installSize = size;
	}

	/**
	 * Checks if this plugin is a fragment plugin.
	 * 
	 * @return the true if this plugin is a fragment plugin.
	 */
	public boolean isFragment()
	{
		return isFragment;
	}

	/**
	 * Sets if this plugin is a fragment plugin.
	 * 
	 * @param isFragment the value if this plugin is a fragment plugin.
	 */
	public void setFragment(boolean isFragment)
	{
		this.isFragment = isFragment;
	}

	/**
	 * Creates a key from the plugin's data.
	 * 
	 * @return the key.
	 */
	public String key()
	{
		return getId() + "_" + getVersion();
	}
	
	/**
	 * Creates a string representation of a plugin.
	 * 
	 * @return the plugin's representation as a string.
	 */
	public String toString()
	{
		return "Plugin name(" + name + ") id(" + id + ") version(" + version + ")";
	}
}
