package com.ibm.idf.dsl.is.control;

import com.installshield.database.ConnectionDef;
import com.installshield.database.designtime.ISContainerDef;
import com.installshield.database.designtime.ISControlDef;

/**
 * Design time control definition for the FeatureControl.  This implementation is very bare since all
 * the imporatn information is stored in the Feature classes themselves.
 * 
 * @see com.ibm.idf.dsl.is.control.FeatureControl
 */
public class FeatureControlDef extends ISControlDef {
  
   public FeatureControlDef(ConnectionDef dbDef, int variableTerminal) {
      super(dbDef, variableTerminal);
   } // End constructor
    
   /**
    * Returns a FeatureControlDef, not a plain ISControlDef. It uses the same connection and the id
    * of the superclass copy as its variable terminal.
    */
   public Object clone(ISContainerDef parent) {
      ISControlDef copy = (ISControlDef)super.clone(parent);
      return new FeatureControlDef(getConnectionDef(), copy.getId());
   } // End clone(ISContainerDef)
}
