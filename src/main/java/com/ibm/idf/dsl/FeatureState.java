package com.ibm.idf.dsl;

/**
 * FeatureState represents the state of the feature. E.g. the feature has been
 * installed, it has been selected for installation, it is visible, etc.
 */
public class FeatureState {

	private Feature feature = null;

	private boolean installed = false;

	private boolean selected = true;

	private boolean visible = true;

	public FeatureState(Feature feature) {
		this.feature = feature;
	}

	public Feature getFeature() {
		return this.feature;
	}

	public boolean isInstalled() {
		return this.installed;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean b) {
		this.visible = b;
	}

	public String toString() {
		return "FeatureState: feature(" + this.feature.key() + ") selected("
				+ this.selected + ") installed(" + this.installed
				+ ") visible(" + visible + ")";
	}
}
