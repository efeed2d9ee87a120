package com.ibm.idf.dsl.is.control;

import com.installshield.ui.controls.ISControl;

/**
 * Allows the selection of the features to be installed.  The target parameter in the connection
 * variable definition is the connection name of a feature set to use for feature selection.
 */
public interface FeatureControl extends ISControl {
}
