package com.ibm.idf.dsl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * A feature group has all plugins that a required for all the chosen features.
 * For example, say user chooses Feature A and B which has a depedency on Plugin
 * X and Y respectively. Grouping includes Feature A, B and Plugin X, Y into a
 * group.
 * 
 * The group object is used to compare sizes of different combination of
 * Features being selected by the user.
 */
public class FeatureGroup {

	private String id = null;

	private List features = null;

	private Hashtable pluginsHash = null;

	public FeatureGroup(String id) {
		this.id = id;
		this.features = new ArrayList();
		this.pluginsHash = new Hashtable();
	}

	public String getId() {
		return id;
	}

	/**
	 * Add a feature to this group
	 * 
	 * @param feature
	 */
	public void addFeature(Feature feature) {
		this.features.add(feature);

		Plugin[] ps = feature.getPlugins();
		for (int i = 0; i < ps.length; i++) {
			Plugin p = ps[i];

			// Using hash table ensures that all dependencies are counted only
			// once
			this.pluginsHash.put(p.key(), p);
		}
	}

	public List getFeatures() {
		return this.features;
	}

	/**
	 * Calculate the total size of the features in this group
	 */
	public long getSize() {
		long size = 0;

		for (Enumeration e = this.pluginsHash.elements(); e.hasMoreElements();) {
			Plugin p = (Plugin) e.nextElement();
			size += p.getDownloadSize();
		}

		return size;
	}

	public String toString() {
		return "Group[id(" + this.id + ") size(" + this.getSize()
				+ ") features(" + this.features.size() + ")]";
	}
}
