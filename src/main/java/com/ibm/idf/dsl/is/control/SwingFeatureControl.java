/*
 * Shows the visible features from the shared FeatureAction.featureStates list as a checkbox tree,
 * with select-all and deselect-all buttons and a field showing the total selected size.
 * createControl builds the panel once. The mouse and Enter-key handlers flip a feature's selected
 * flag only when press and release hit the same feature, then repaint the tree and call
 * updateSize. The tree nodes wrap the same FeatureState objects held in
 * FeatureAction.featureStates, so every toggle changes that shared list directly. If construction
 * throws a ServiceException, the returned panel becomes an error panel with a message label.
 */
package com.ibm.idf.dsl.is.control;

import com.ibm.idf.dsl.Feature;
import com.ibm.idf.dsl.FeatureState;
import com.ibm.idf.dsl.is.Variables;
import com.ibm.idf.dsl.is.action.FeatureAction;
import com.ibm.idf.dsl.is.util.ProductUtil;
import com.ibm.idf.util.LogUtil;
import com.installshield.ui.controls.swing.DefaultSwingControl;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.service.ServiceException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Swing control that allows feature selection.
 */
public class SwingFeatureControl extends DefaultSwingControl implements FeatureControl, ActionListener, DocumentListener, KeyListener {
   /**
    * getNativeComponent returns featurePanel; it is replaced by errorPanel when createControl
    * fails.
    */
   private JPanel featurePanel = null;
   private JTree tree = null;
  
   private JButton selectAllButton = null;
   private JButton deselectAllButton = null;
   
   private JTextField sizeText = null;
   
   /**
    * mri holds the WIZARD_MRI variable and is passed as the first argument to every
    * LocalizedStringResolver.resolve call here.
    */
   private String mri = null;
   
   private String mb = null;
   
   /**
    * errorPanel is created up front, so the focus methods can return it even when createControl
    * never built the tree or the size field.
    */
   private JPanel errorPanel = new JPanel();
   
   // constructor
   public SwingFeatureControl() {
   } // End constructor
   
   // Called to create the control.
   protected void createControl() {
      // mri and mb are set outside the try, so updateSize can use them whenever it is called.
      mri = getISDatabaseDef().getVariableValue(Variables.WIZARD_MRI);
      
      mb = LocalizedStringResolver.resolve(mri, "SIZE_MB");
      
      // get the string for buttons
      String selectAllLabel = LocalizedStringResolver.resolve(mri, "D.FEATURE_CUSTOM.SELECT_ALL");
      String deselectAllLabel = LocalizedStringResolver.resolve(mri, "D.FEATURE_CUSTOM.DESELECT_ALL");
      String errorText = LocalizedStringResolver.resolve(mri, "error");
      
      try {
         featurePanel = new JPanel();
         featurePanel.setSize(283, 110);
         featurePanel.setLayout( new BorderLayout() );
         
         // get feature states
         List fstates = null;
         
     
         // If productService is not available, fstates stays null. The loop guard below then
         // builds an empty tree instead of throwing.
         if (wizardServices.isServiceAvailable("productService")) {
             fstates = FeatureAction.featureStates;
         }
         
         // build feature tree
         DefaultMutableTreeNode root = new DefaultMutableTreeNode();
         
         for (int i = 0; fstates != null && i < fstates.size(); i++) {
             FeatureState fstate = (FeatureState)fstates.get(i);
             // Invisible features get no tree node but stay in featureStates. Select all and
             // deselect all still change them, while updateSize leaves them out of the total.
             if (fstate.isVisible()) {
                 root.add(new DefaultMutableTreeNode(fstate));         
             }
         }
         
         tree = new JTree(root);
         tree.setBorder(new EmptyBorder(5,5,5,5));
         tree.setRootVisible(false);
         // A click count of 5 stops ordinary single and double clicks, which toggle checkboxes,
         // from being treated as expand or collapse gestures.
         tree.setToggleClickCount(5);
         tree.setFocusable(true);
         
         CheckboxRenderer renderer = new CheckboxRenderer(mb);
         tree.setCellRenderer(renderer);
         
         JScrollPane scrollPane = new JScrollPane(tree);
         featurePanel.add(scrollPane, BorderLayout.CENTER);
      
         // mouse listener
         // when a user clicks on the checkbox, the tree node is not selected but 
         // instead of the checkbox of the tree node item is toggled (checked or unchecked)
         MouseAdapter mouseListener = new MouseAdapter(){
            // The ID stored on press lets mouseReleased toggle only when the release lands on the
            // same feature. For example, pressing on feature A and releasing on feature B changes
            // nothing.
            String selFeatureId = null;

            //used to handle only one mouse click event, the click event may trigger 2 times
            public void mousePressed(MouseEvent e) {
               TreePath selectionPath = tree.getPathForLocation(e.getX(), e.getY());
               if (selectionPath != null) {
                  DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
                  FeatureState fstate = (FeatureState)node.getUserObject();
                  selFeatureId = fstate.getFeature().getId();
               }
            }
            
            public void mouseReleased(MouseEvent e) {
               TreePath selectionPath = tree.getPathForLocation(e.getX(), e.getY());
               if (selectionPath != null) {
                  DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
                  FeatureState fstate = (FeatureState)node.getUserObject();
                  if (fstate.getFeature().getId().equals(selFeatureId)) {
                     if (fstate.isSelected()) {
                        fstate.setSelected(false);
                     } else {
                        fstate.setSelected(true);
                     }
                  }
                  // The repaint and size update run on any release over a row, even when nothing
                  // was toggled.
                  tree.repaint();
                  updateSize();
               }
            }
         }; 
         tree.addMouseListener(mouseListener);
         
         // This is the keyboard counterpart of the mouse handler: Enter on the selected row
         // toggles it, but only while the tree is enabled.
         KeyAdapter keyListener = new KeyAdapter(){
             String selFeatureId = null;
             public void keyPressed(KeyEvent e) {
                 TreePath selectionPath = tree.getSelectionPath();
                 if (e.getKeyCode() == KeyEvent.VK_ENTER && tree.isEnabled()) {
                     if (selectionPath != null) {
                         DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
                         FeatureState fstate = (FeatureState)node.getUserObject();
                         selFeatureId = fstate.getFeature().getId();
                     } 
                 }
             }
             public void keyReleased(KeyEvent e) {
                 TreePath selectionPath = tree.getSelectionPath();
                 if (e.getKeyCode() == KeyEvent.VK_ENTER && tree.isEnabled()) {
                     if (selectionPath != null) {
                         DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
                         FeatureState fstate = (FeatureState)node.getUserObject();
                         if (fstate.getFeature().getId().equals(selFeatureId)) {
                             if (fstate.isSelected()) {
                                 fstate.setSelected(false);
                             } else {
                                 fstate.setSelected(true);
                             }
                         }
                         tree.repaint();
                         updateSize();
                     }
                 }
             }
         };
         tree.addKeyListener(keyListener);
         
         JPanel totalSizePanel = new JPanel();
         totalSizePanel.setLayout(new BorderLayout());
         
         // create select all and deselect all buttons
         JPanel buttonsPanel = new JPanel();
         buttonsPanel.setLayout(new FlowLayout());
         selectAllButton = new JButton(selectAllLabel);
         selectAllButton.addActionListener(this);
         selectAllButton.setFocusable(true);
 
         selectAllButton.getAccessibleContext().setAccessibleName(selectAllLabel);
         
         buttonsPanel.add(selectAllButton);
         deselectAllButton = new JButton(deselectAllLabel);
         deselectAllButton.addActionListener(this);
         deselectAllButton.setFocusable(true);
         
         deselectAllButton.getAccessibleContext().setAccessibleName(deselectAllLabel);
         buttonsPanel.add(deselectAllButton);
         // BEFORE_LINE_BEGINS and AFTER_LINE_ENDS follow the component orientation, so in a
         // left-to-right layout the buttons sit on the left and the size on the right.
         totalSizePanel.add(buttonsPanel, BorderLayout.BEFORE_LINE_BEGINS);
         
         sizeText = new JTextField(15);
         // Removing the border makes the size field read like a label beside the buttons.
         sizeText.setBorder(null);// re-use current border
         sizeText.setHorizontalAlignment(JTextField.TRAILING); 
         // updateSize writes into sizeText and repaints featurePanel, so it must not run before
         // both of them exist.
         updateSize();
         totalSizePanel.add(sizeText, BorderLayout.AFTER_LINE_ENDS);
         
         featurePanel.add(totalSizePanel, BorderLayout.AFTER_LAST_LINE);
      } catch (ServiceException e) {
          // The service error code is logged as the message, and the exception text is shown to
          // the user in the label.
          LogUtil.error(e.getErrorCode() + "", e);
          errorPanel.add(new JLabel(errorText + " " + e));
          featurePanel = errorPanel;
      }
   } // End createControl()
   
   /* (non-Javadoc)
    * @see com.installshield.ui.controls.swing.DefaultSwingControl#initControl()
    */
   protected void initControl() {
      super.initControl();
   } // End initControl()
   
   // return the feature panel
   public Object getNativeComponent() {
      return featurePanel;
   }
   
   // Handle events from listeneres
   public void actionPerformed(ActionEvent ae) {
      Object source = ae.getSource();
      // Every state in the list is set to selected, including invisible ones.
      if (source == selectAllButton) {
         // select all features. If a feature is non-refisterable (primary) or has parent,
         // it can not be de-selected. This means the "select all" may not select all.
         for ( int i = 0; i < FeatureAction.featureStates.size(); i++ ) {
             FeatureState state = (FeatureState)FeatureAction.featureStates.get(i);
             state.setSelected(true);
         }
      } else if (source == deselectAllButton) {
         // un-select all features except primary. If a feature is not-registrable
         // (primary) or has a parent, it can not be de-selected 
         for ( int i = 0; i < FeatureAction.featureStates.size(); i++ ) {
             FeatureState state = (FeatureState)FeatureAction.featureStates.get(i);
             Feature feature = state.getFeature();
             // Null features are skipped, and primary features keep their current selection.
             if ( null != feature && !feature.isPrimary() )
                 state.setSelected(false);
         }
      }
      
      // The renderer reads each FeatureState when it paints, so the repaint is what makes the
      // checkboxes show the new flags.
      tree.repaint();
      updateSize();
   }
   
   // We don't care about document change events.
   public void insertUpdate(DocumentEvent de) {
   }
   public void removeUpdate(DocumentEvent de) {
   }
   public void changedUpdate(DocumentEvent de) {
   }
   
   // We don't care about key change events.
   public void keyTyped(KeyEvent e) {}
   /**
    * These class-level key methods do nothing; toggling is handled by the KeyAdapter attached to
    * the tree in createControl.
    */
   public void keyPressed(KeyEvent e) {}
   public void keyReleased(KeyEvent e) {}
   
   /**
    *  Updates the display of the total size of all the features.
    */
   public void updateSize() {
      // The total adds the installSize of features that are both selected and visible, read from
      // the shared list rather than from the tree.
      long totalSize = 0;
      for (int i = 0; i < FeatureAction.featureStates.size(); i++) {
         FeatureState fstate = (FeatureState)FeatureAction.featureStates.get(i);
         Feature feature = fstate.getFeature();
         if (fstate.isSelected() && fstate.isVisible()) {
            totalSize += feature.installSize();             
         }
      } // End for
      // Integer division rounds down. A total of 2.5 megabyte units shows 2, a positive total
      // under one unit is raised to 1 so it is not shown as zero, and an empty selection stays 0.
      long totalSizeMegabytes = totalSize / Variables.STATIC_MEGABYTE;
      if(totalSizeMegabytes == 0 && totalSize > 0){
          totalSizeMegabytes = 1;
      }
      // The number is formatted with ProductUtil.currentLocale, so digit grouping follows the
      // installer language.
      String sz = NumberFormat.getInstance(ProductUtil.currentLocale).format(totalSizeMegabytes);
      String args[] = {sz + " " + mb};           
      // The formatted size and unit are inserted as the single argument of the SIZE_FIELD message
      // template.
      String value = LocalizedStringResolver.resolve(mri, "D.FEATURE_CUSTOM.SIZE_FIELD", args);
      sizeText.setText(value);
      featurePanel.repaint();
   } // End updateSize()

   /* (non-Javadoc)
    * @see com.installshield.ui.controls.FocusableUIComponent#getFirstFocusableComponent()
    */
   public JComponent getFirstFocusableComponent() {
       // Focus falls back to errorPanel when createControl failed before the tree was built.
       if ( tree != null)
           return tree;
       
       else {
           LogUtil.warning("Feature tree is null!");
           return errorPanel;
       }
   }

   /* (non-Javadoc)
    * @see com.installshield.ui.controls.FocusableUIComponent#getLastFocusableComponent()
    */
   public JComponent getLastFocusableComponent() {
       // sizeText is the last component created, so it is missing whenever construction stopped
       // early.
       if ( sizeText != null)
           return sizeText;
       
       else {
           LogUtil.warning("Total size text is null!");
           return errorPanel;
       }
}
}
