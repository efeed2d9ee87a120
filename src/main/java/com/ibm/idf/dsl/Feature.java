package com.ibm.idf.dsl;

import java.net.URL;

/**
 * Feature contains information about a feature, this includes a list of all its
 * plugin dependencies and where to download the feature from
 */
public class Feature {

	private String id = null;
	private String label = null;
	private Plugin[] plugins = null;
	private boolean primary = false;
	private URL updateSite = null;
	private String version = null;
	private String language = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * get the human understandable label of this feature
	 * 
	 * @return label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * set the human understandable label of this feature
	 * 
	 * @param label
	 *            A name for this feature
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * get a list of plugins that this feature depends on
	 * 
	 * @return plugins An array of plugin. Null if no plugins have been set
	 */
	public Plugin[] getPlugins() {
		return plugins;
	}

	/**
	 * set a list of plugins that this feature depends on
	 * 
	 * @param plugins An array of plugin.
	 */
	public void setPlugins(Plugin[] plugins) {
		this.plugins = plugins;
	}

	/**
	 * get the URL of the site from where this feature can be downloaded
	 * 
	 * @return URL that has the feature for download
	 */
	public URL getUpdateSite() {
		return updateSite;
	}

	/**
	 * is this feature a primary feature
	 * 
	 * @return true if this feature is primary
	 */
	public boolean isPrimary() {
		return primary;
	}

	/**
	 * set this feature to be a primary or a secondary feature
	 * 
	 * @param primary true if this feature is primary
	 */
	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	/**
	 * set the URL of the site from where this feature can be downloaded
	 * 
	 * @param updateSite
	 *            URL that has the feature for download
	 */
	public void setUpdateSite(URL updateSite) {
		this.updateSite = updateSite;
	}

	/**
	 * Calculate the total size of the feature. The total size of the feature is
	 * the sum of the sizes of its dependent plugins
	 */
	public long installSize() {
		long size = 0;

		if (this.plugins != null) {
			for (int i = 0; i < this.plugins.length; i++) {
				size += this.plugins[i].getInstallSize();
			}
		}

		return size;
	}

	/**
	 * Check if this feature is equal to the passed in feature by comparing the
	 * Id and Version fields
	 * 
	 * @return true if this feature 'is equal' to the passed in feature
	 */
	public boolean equals(Feature feature) {
		if (feature.getId().equals(this.id)
				&& feature.getVersion().equals(this.version))
			return true;

		return false;
	}

	/**
	 * 
	 * Checks if the compared feature is less than this feature
	 * 
	 * @param feature:
	 *            The compared feature, with which this feature is to compare
	 * @return: if the compared feature is downlevel to this feature then
	 *          returns <code>true</code> else returns <code>false</code>
	 */

	public boolean downlevel(Feature feature) {
		String[] comparedFeatureVersion = feature.getVersion().split("[.]");
		String[] featureVersion = this.getVersion().split("[.]");

		for (int i = 0; i < comparedFeatureVersion.length && i < featureVersion.length; i++) {
			int compared = Site.compareSegment(comparedFeatureVersion[i], featureVersion[i]);
			if (compared < 0) {
				return true;
			} else if (compared > 0) {
				return false;
			}
		}

		// All common parts are equal, so the shorter version is the lower one
		if (comparedFeatureVersion.length < featureVersion.length) {
			return true;
		}

		return false;
	}

	/**
	 * Get feature language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Set feature language
	 * 
	 * @param language
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Get key of this feature
	 */
	public String key() {
		return this.getId() + "_" + this.getVersion();
	}

	/**
	 * Convert this feature into string
	 */
	public String toString() {
		String s = "Feature id(" + id + ") label(" + label + ") version("
				+ version + ") updateSite(" + updateSite + ") language("
				+ language + ") primary(" + primary + ")";

		if (this.plugins != null) {
			s += " plugins(" + this.plugins.length + ") size("
					+ this.installSize() + ")";
		}

		return s;
	}

}
