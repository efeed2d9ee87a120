package com.ibm.idf.dsl.is.control;

import com.ibm.idf.dsl.is.Variables;
import com.ibm.idf.util.LogUtil;
import com.installshield.database.runtime.ISDatabase;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;

/**
 * This bean condition can be used on a wizard bean to skip the wizard bean according to cancel and task values of the wizard.
 */
public class SkipCondition extends WizardBeanCondition {
    
    /** the name of this bean */
    public static final String NAME = "Skip Panel";
    
    /** flags for the tasks on which the bean is displayed */
    private boolean displayOnInstall = false;
    /**
     * All three task flags start false, so the panel is skipped for every task until at least one
     * is set.
     */
    private boolean displayOnUpdate = false;
    private boolean displayOnAddRemove = false;
    
    /**
     * A short name for this bean.
     * @return String
     */
    public String defaultName() {
        return NAME;
    }
    
    /**
     * A short description of this bean.
     * @return String
     */
    public String describe() {
        return "Checks wizard task and cancel property";
    }
    
    /**
     * Evaluates this condition as true if the wizard is not cancelled and the
     * current task is one of the enabled tasks.
     * 
     * @return true if the bean is active
     */
    protected boolean evaluateTrueCondition() {
        // Starts inactive. Any exception while reading the variables is logged and leaves the bean
        // skipped.
        boolean active = false;
        
        WizardBean bean = getWizardBean();

        String task = "";
        try {
            ISDatabase database = bean.getServices().getISDatabase();
            
            String cancel = database.getVariableValue(Variables.RT_CANCEL);
            // Only a value equal to "true", ignoring case, means cancelled. Any other value lets
            // the task check run.
            if ( !cancel.equalsIgnoreCase("true")) {
                task = database.getVariableValue(Variables.RT_TASK);
                // The task is matched ignoring case, and it must match a task whose flag is set.
                // Any other task leaves the bean inactive.
                if ( isInstall() && task.equalsIgnoreCase(Variables.RT_TASK_INSTALL ) ) 
                    active = true;
                else if ( isUpdate() && task.equalsIgnoreCase(Variables.RT_TASK_UPDATE ) ) 
                    active = true;
                else if ( isAddRemove() && task.equalsIgnoreCase(Variables.RT_TASK_ADDREMOVE ) ) 
                    active = true;
            }
        } catch ( Exception ex ) {
            LogUtil.error( ex );
        }
        LogUtil.info("WizardBean("+bean.getBeanId()+") IsActive("+active+")");
        return active;
    }
    
    // wizard bean method
    
    public boolean isAddRemove(){
        return displayOnAddRemove;
    }
    
    public void setAddRemove( boolean p_addRemove){
        displayOnAddRemove = p_addRemove;
    }
    
    public boolean isInstall(){
        return displayOnInstall;
    }
    
    public void setInstall( boolean p_install){
        displayOnInstall = p_install;
    }
    
    public boolean isUpdate(){
        return displayOnUpdate;
    }
    
    public void setUpdate( boolean p_update){
        displayOnUpdate = p_update;
    }
}
