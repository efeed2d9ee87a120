package com.ibm.idf.dsl.is.control;

import com.ibm.idf.dsl.Feature;
import com.ibm.idf.dsl.FeatureState;
import com.ibm.idf.dsl.is.Variables;
import com.ibm.idf.dsl.is.util.ProductUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 *  Renderer for checkboxes in tree used to select features.
 */
public class CheckboxRenderer implements TreeCellRenderer {
   private String mbString = "MB";
   
   /**
    * The constructor always replaces the default unit text with the caller's string.
    */
   public CheckboxRenderer(String mbText) {
      mbString = mbText;
   }
   
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                    boolean expanded, boolean isLeaf, int row,
                                                    boolean hasFocus) { 
      // get the feature state user object from the tree node
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
      // Every rendered node must hold a FeatureState as its user object, or the cast fails.
      FeatureState fstate = (FeatureState)node.getUserObject();
      Feature feature = fstate.getFeature();
      
      // calculate the sizes for feature and total features
      Long fsize = new Long((feature.installSize() + Variables.STATIC_MEGABYTE) / Variables.STATIC_MEGABYTE);
      // The megabyte count is narrowed to int and formatted with grouping for
      // ProductUtil.currentLocale.
      String sz = NumberFormat.getInstance(ProductUtil.currentLocale).format(fsize.intValue());
      
      // create the checkbox
      JCheckBox checkBox = new JCheckBox(feature.getLabel());
      checkBox.setOpaque(false);
      checkBox.setBorder(new EmptyBorder(0,0,0,0));
      checkBox.setSelected(fstate.isSelected());           
      checkBox.setSize(new Dimension(60,50)); 
      checkBox.setEnabled(true); 
      checkBox.setFocusPainted(false); 
      checkBox.setBorderPainted(true); 
   
      // make selected
      if (selected) {
         // Selected rows take the look-and-feel tree selection colours, and each colour is applied
         // only when the UI defaults define it.
         checkBox.setOpaque(true);
         Color color = (Color) UIManager.getDefaults().get("Tree.selectionBackground");
         if (color != null)
            checkBox.setBackground(color);
         
         
         color = (Color) UIManager.getDefaults().get("Tree.selectionForeground");
         if (color != null)
            checkBox.setForeground(color);
      }
      checkBox.repaint();
      
      // create size label
      JLabel lbl = new JLabel("(" + sz + " " + mbString + ")");
      lbl.setOpaque(false);
      lbl.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
      
      // create panel for the checkbox and size label
      JPanel componentPanel = new JPanel();
      componentPanel.setOpaque(false);
      componentPanel.setLayout(new BorderLayout()); // to right-align the size label
      componentPanel.add(checkBox, BorderLayout.WEST);
      componentPanel.add(lbl, BorderLayout.EAST);   
      
      // screen readers are nonvisual assistive technology aimed primarily for the blind.
      // The screen reader reads the text from a screen a line at a time and converts it 
      // into synthesized speech. For all interactive components in IBM products, 
      // you need to make your user interface components accessible by giving them 
      // names and descriptions. 
      if (fstate.isSelected()) {
          componentPanel.getAccessibleContext().setAccessibleName(feature.getLabel() + "(" + sz + " " + mbString + ")"  + " is selected");
      } else {
          componentPanel.getAccessibleContext().setAccessibleName(feature.getLabel() + "(" + sz + " " + mbString + ")"  + " is deselected");
      }
      
      return componentPanel;
   } // End getTreeCellRendererComponent
}
