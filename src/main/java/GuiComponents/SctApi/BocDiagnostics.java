/*
 * Shows a Swing panel with diagnostics for the BOC of one ROD, identified by partition, crate and
 * rod numbers and read through an SctApiIPC api. Construction sets the identifiers and the api
 * first. Then initComponents builds a header row and two tabs, and modifyComponents loads the
 * setup table and the register fields once. The Setup tab shows one row per channel config through
 * the nested BocSetupTableModel, whose newData swaps in a new array and tells the table to redraw.
 * The Global Registers tab shows register values as text; Refresh buttons re-read each tab from
 * the api, and Re-configure asks the api to configure the BOC and then reloads both tabs.
 */
package GuiComponents.SctApi;

import GuiComponents.System.SystemInterface;

import Sct_SctApi.SctApiIPC;

import java.awt.Window;
import java.io.Serializable;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import sctConf.BOCChannelConfig;
import sctConf.BOCGlobalConfig;

/**
 * The panel holds one hardware address (partition, crate, rod) and one api, and every api call in
 * it passes that same triple.
 */
public class BocDiagnostics
    extends JPanel
    implements Serializable
 {

    /** Creates new form BocDiagnostics */
    public BocDiagnostics() {
        // The api comes from the shared SystemInterface, while partition, crate and rod keep their
        // field defaults of 0, so this form shows the BOC at 0/0/0.
        api = SystemInterface.getInstance().getSctApi() ;
        // initComponents must follow the assignment of api, because it calls getRODSlot to fill
        // the slot field, and the header fields are filled only this once.
        initComponents();
        modifyComponents();
    }

    /**
     * Creates the panel for the BOC of the given ROD and fills it from the API.
     * @param partition Partition containing crate
     * @param crate Crate containing ROD
     * @param rod ROD containing BOC
     * @param api common interface to SCT_Api through IPC
     */
    public BocDiagnostics(int partition, int crate, int rod, SctApiIPC api) {
        // All four fields are set before initComponents, which copies partition, crate and rod
        // into the read-only header fields and asks the api for the slot number.
        this.partition = partition;
        this.crate = crate;
        this.rod = rod;
        this.api = api;
        initComponents();
        modifyComponents();
    }

    /**
     * Opens the panel alone in a frame, using the no-argument constructor and hence the
     * SystemInterface api with address 0/0/0.
     */
    public static void main(String args[]) {
        JFrame newF = new JFrame("BOC Diag test");
        JPanel panel = new BocDiagnostics() ;
        newF.getContentPane().add(panel);
        newF.pack();
        newF.setVisible(true);
    }

    //--------------------------------------------------------------------------
    void modifyComponents() {
        // Runs after initComponents, which creates bocSetupTable. Column reordering and resizing
        // are turned off, so the columns on screen keep the model's order and widths.
        JTableHeader header = bocSetupTable.getTableHeader();
        header.setReorderingAllowed(false) ;
        header.setResizingAllowed(false) ;
        // This replaces the empty array the model was created with and loads both tabs once at
        // start-up. Without an api the table stays empty, the register fields keep their
        // placeholder text and the slot field shows "No API".
        if (api == null) return ;
        bocTableModel.newData(api.currentBOCSetup(partition, crate, rod)) ;
        refreshRegisterFields();
    }

    //--------------------------------------------------------------------------
 /**
  * Edit the local panels' fields to display the global register info.
  */
    public void refreshRegisterFields() {
        // Needs a non-null api; with none this call throws NullPointerException. Each field gets
        // its register value turned into text by concatenation with an empty string.
        BOCGlobalConfig regs = api.currentBOCRegisters(partition, crate, rod);
        clkCText.setText(""+regs.clockControl) ;
        rxDataText.setText(""+regs.rxDataMode) ;
        rxDacText.setText(""+regs.rxDacClear) ;
        txDacText.setText(""+regs.txDacClear) ;
        vFineText.setText(""+regs.vernierFinePhase) ;
        vClock0Text.setText(""+regs.vernierClockPhase0) ;
        vClock1Text.setText(""+regs.vernierClockPhase1) ;
        bpmPhaseText.setText(""+regs.bpmClockPhase) ;
        bregPhaseText.setText(""+regs.bregClockPhase) ;
    }

    //--------------------------------------------------------------------------
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // One GridBagConstraints variable is reused, but a fresh object is made before each add,
        // so settings such as fill and weight don't carry over from one component to the next.
        java.awt.GridBagConstraints gridBagConstraints;

        jPanel2 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jTextField2 = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        jTextField3 = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        jTextField4 = new javax.swing.JTextField();
        jLabel7 = new javax.swing.JLabel();
        jTextField6 = new javax.swing.JTextField();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        bocSetupTable = new javax.swing.JTable();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jPanel5 = new javax.swing.JPanel();
        jPanel6 = new javax.swing.JPanel();
        refreshButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        clkCText = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        rxDataText = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();
        rxDacText = new javax.swing.JTextField();
        jLabel8 = new javax.swing.JLabel();
        txDacText = new javax.swing.JTextField();
        jLabel9 = new javax.swing.JLabel();
        vFineText = new javax.swing.JTextField();
        jLabel10 = new javax.swing.JLabel();
        vClock0Text = new javax.swing.JTextField();
        jLabel11 = new javax.swing.JLabel();
        vClock1Text = new javax.swing.JTextField();
        jLabel12 = new javax.swing.JLabel();
        bpmPhaseText = new javax.swing.JTextField();
        jLabel13 = new javax.swing.JLabel();
        bregPhaseText = new javax.swing.JTextField();

        // The panel is split into the identity row at NORTH and the tabbed pane at CENTER, so the
        // tabs take any extra space.
        setLayout(new java.awt.BorderLayout());

        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2, javax.swing.BoxLayout.X_AXIS));

        jLabel3.setText("Partition");
        jPanel2.add(jLabel3);

        jTextField2.setEditable(false);
        // The header fields read the getters only here, so later changes to partition, crate or
        // rod don't update them.
        jTextField2.setText(Integer.toString(getPartition()));
        jPanel2.add(jTextField2);

        jLabel4.setText("Crate");
        jPanel2.add(jLabel4);

        jTextField3.setEditable(false);
        jTextField3.setText(Integer.toString(getCrate()));
        jPanel2.add(jTextField3);

        jLabel5.setText("BOC");
        jPanel2.add(jLabel5);

        jTextField4.setEditable(false);
        jTextField4.setText(Integer.toString(getROD()));
        jPanel2.add(jTextField4);

        jLabel7.setText("Slot");
        jPanel2.add(jLabel7);

        jTextField6.setEditable(false);
        // Shows the slot number from the api, or "No API" when getRODSlot finds no api.
        jTextField6.setText(getRODSlot());
        jPanel2.add(jTextField6);

        add(jPanel2, java.awt.BorderLayout.NORTH);

        jPanel3.setLayout(new java.awt.GridBagLayout());

        // A monospaced font keeps the hex columns aligned; style 0 is Font.PLAIN.
        bocSetupTable.setFont(new java.awt.Font("Monospaced", 0, 10));
        // getBocSetupTableModel creates the model on its first call with an empty array, so the
        // table starts with zero rows and the bocTableModel field is set before modifyComponents
        // uses it.
        bocSetupTable.setModel(getBocSetupTableModel());
        bocSetupTable.setShowHorizontalLines(false);
        bocSetupTable.setShowVerticalLines(false);
        jScrollPane1.setViewportView(bocSetupTable);

        // Row 2 lies under the buttons. REMAINDER spans the rest of the row, and the weights of
        // 1.0 give the scroll pane all extra space.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel3.add(jScrollPane1, gridBagConstraints);

        jButton1.setText("Refresh");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                refreshBocSetupPerformed(evt);
            }
        });

        // Both buttons share row 1 with equal weight 0.1. gridx is left RELATIVE, so Re-configure
        // is placed after Refresh.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 0.1;
        jPanel3.add(jButton1, gridBagConstraints);

        jButton2.setText("Re-configure");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                reconfigureBOCSetupPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 0.1;
        jPanel3.add(jButton2, gridBagConstraints);

        jTabbedPane1.addTab("Setup", jPanel3);

        jPanel5.setLayout(new java.awt.GridBagLayout());

        jPanel6.setLayout(new java.awt.GridBagLayout());

        // This button refreshes only the register fields; the Setup tab has its own Refresh.
        refreshButton.setText("Refresh");
        refreshButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                refreshButtonActionPerformed(evt);
            }
        });

        jPanel6.add(refreshButton, new java.awt.GridBagConstraints());

        jPanel1.setLayout(new java.awt.GridBagLayout());

        // In jPanel1 each label and its field share a gridy from 0 to 8. With gridx RELATIVE, the
        // label lands in the first column and the field in the second.
        jLabel1.setText("Clock control");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        jPanel1.add(jLabel1, gridBagConstraints);

        clkCText.setEditable(false);
        // This text is a placeholder; refreshRegisterFields overwrites it during construction when
        // there is an api.
        clkCText.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        jPanel1.add(clkCText, gridBagConstraints);

        jLabel2.setText("RX data mode");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        jPanel1.add(jLabel2, gridBagConstraints);

        rxDataText.setEditable(false);
        rxDataText.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        jPanel1.add(rxDataText, gridBagConstraints);

        jLabel6.setText("RX DAC clear");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 2;
        jPanel1.add(jLabel6, gridBagConstraints);

        rxDacText.setEditable(false);
        rxDacText.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 2;
        jPanel1.add(rxDacText, gridBagConstraints);

        jLabel8.setText("TX DAC clear");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 3;
        jPanel1.add(jLabel8, gridBagConstraints);

        txDacText.setEditable(false);
        txDacText.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 3;
        jPanel1.add(txDacText, gridBagConstraints);

        jLabel9.setText("Vernier fine phase");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 4;
        jPanel1.add(jLabel9, gridBagConstraints);

        vFineText.setEditable(false);
        vFineText.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 4;
        jPanel1.add(vFineText, gridBagConstraints);

        jLabel10.setText("Vernier clock phase 0");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 5;
        jPanel1.add(jLabel10, gridBagConstraints);

        vClock0Text.setEditable(false);
        vClock0Text.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 5;
        jPanel1.add(vClock0Text, gridBagConstraints);

        jLabel11.setText("Vernier clock phase 1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 6;
        jPanel1.add(jLabel11, gridBagConstraints);

        vClock1Text.setEditable(false);
        vClock1Text.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 6;
        jPanel1.add(vClock1Text, gridBagConstraints);

        jLabel12.setText("BPM clock phase");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 7;
        jPanel1.add(jLabel12, gridBagConstraints);

        bpmPhaseText.setEditable(false);
        bpmPhaseText.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 7;
        jPanel1.add(bpmPhaseText, gridBagConstraints);

        jLabel13.setText("bReg clock phase");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 8;
        jPanel1.add(jLabel13, gridBagConstraints);

        bregPhaseText.setEditable(false);
        bregPhaseText.setText("jTextField1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 8;
        jPanel1.add(bregPhaseText, gridBagConstraints);

        // The register grid goes in row 1 of jPanel6, below the refresh button added first.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        jPanel6.add(jPanel1, gridBagConstraints);

        // HORIZONTAL fill with weightx 1.0 stretches jPanel6 across the tab's width. With no
        // weighty, it stays vertically centred.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        jPanel5.add(jPanel6, gridBagConstraints);

        jTabbedPane1.addTab("Global Registers", jPanel5);

        add(jTabbedPane1, java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents

    /**
     * Needs a non-null api. The register fields are refreshed before the table is reloaded, and
     * the two reads are separate api calls.
     */
    private void reconfigureBOCSetupPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_reconfigureBOCSetupPerformed
        // Both tabs are reloaded after configuring: the global register fields and the setup
        // table.
        api.configureBOC(partition, crate, rod) ;
        refreshRegisterFields() ;
        bocTableModel.newData(api.currentBOCSetup(partition, crate, rod)) ;
    }//GEN-LAST:event_reconfigureBOCSetupPerformed

    /**
     * Re-reads only the Global Registers tab; the table keeps whatever it last loaded.
     */
    private void refreshButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_refreshButtonActionPerformed
        refreshRegisterFields() ;
    }//GEN-LAST:event_refreshButtonActionPerformed

    /**
     * Replaces the table rows with a fresh read. newData fires a data-changed event, so the JTable
     * counts the rows again and redraws.
     */
    private void refreshBocSetupPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_refreshBocSetupPerformed
        bocTableModel.newData(api.currentBOCSetup(partition, crate, rod)) ;
    }//GEN-LAST:event_refreshBocSetupPerformed

//------------------------------------------------------------------------------
    public TableModel getBocSetupTableModel() {
        // Lazy creation lets initComponents call this before any data exists. Later calls return
        // the same model, which newData then fills.
        if (bocTableModel == null) {
            bocTableModel = new BocSetupTableModel(this, new BOCChannelConfig[0]) ;
        }
        return bocTableModel;
    }

    public int getPartition() {
        return partition;
    }

    public int getCrate() {
        return crate;
    }

    public int getROD() {
        return rod;
    }

    /**
     * When api is null the call throws NullPointerException, which is caught here to give "No
     * API". Any slot the api returns is shown in decimal by Long.toString.
     */
    public String getRODSlot() {
        try {
            long slot = api.getRodSlot(partition, crate, rod) ;
            return Long.toString(slot) ;
        } catch (NullPointerException npe) {
            return "No API" ;
        }
    }

   /**
    @return false if there is no API or the ROD is not present, true otherwise.
    */
    public boolean isRODValid() {
        // Returns false in both no-api branches, and closes the enclosing window as a side effect
        // only when the panel has one. With an api, the answer is whatever isRODPresent returns.
        if (api == null) {
          // No API: close the enclosing window
            if (getTopLevelAncestor() == null) {
                return false ;
            }
            ((Window)getTopLevelAncestor()).dispose();
            return false ;
        }
        return api.isRODPresent(partition, crate, rod) ;
    }

    /**
     * Changes only the stored partition used by later api calls. The header field and the loaded
     * data stay as they were until a refresh reads again.
     */
    public void setPartition(int p) {
        partition = p;
    }

    /**
     * Read-only table model over an array of channel configs: the row index picks the array
     * element and the column picks which field is shown, mostly in hex.
     */
    public static class BocSetupTableModel extends AbstractTableModel {
        BOCChannelConfig[] blockArray;
        private final BocDiagnostics diagnostics;

        public BocSetupTableModel(BocDiagnostics diag, BOCChannelConfig[] array) {
            diagnostics = diag;
            blockArray = array;
        }

        /**
         * The given array is stored as it is and must be non-null, since getRowCount reads its
         * length. fireTableDataChanged makes the table fetch the row count and cells again.
         */
        public void newData(BOCChannelConfig[] array) {
            blockArray = array ;
            fireTableDataChanged();
        }

        public int getColumnCount() {
            // Must match cases 0 to 8 in getValueAt and getColumnName; a higher count without new
            // cases would show "---" cells under "Unkown" headers.
            return 9 ;
        }

        public int getRowCount() {
            // One row per channel the api gave, 48 for a BOC; none before the first newData.
            return blockArray.length ;
        }

        public Object getValueAt(int row, int col) {
            // The table only asks for rows below getRowCount, so row indexes blockArray directly.
            BOCChannelConfig config = blockArray[row];
            switch (col) {
                case 0:
                    return(""+row) ; // Channel 0 - 47
                case 1:
                    // Integer.toHexString prints lowercase digits with no leading zeros, and
                    // prints a negative int as eight hex digits of its two's-complement bits.
                    return("0x"+Integer.toHexString(config.current)) ; // current in hex
                case 2: // delay
                    // delay packs two bytes: the high byte is the coarse delay and the low byte,
                    // in case 3, the fine delay. For delay 0x1234, (0x1234 & 0xff00) >> 8 gives
                    // 0x12 here, and 0x1234 & 0xff gives 0x34.
                    return("0x"+Integer.toHexString((config.delay & 0xff00) >> 8)) ;
                case 3:
                    return("0x"+Integer.toHexString(config.delay & 0xff)) ;
                case 4: // mark/space
                    return("0x"+Integer.toHexString(config.markSpace)) ;
                case 5:
                    return("0x"+Integer.toHexString(config.threshold0)) ;
                case 6:
                    return("0x"+Integer.toHexString(config.delay0)) ;
                case 7:
                    return("0x"+Integer.toHexString(config.threshold1)) ;
                case 8:
                    return("0x"+Integer.toHexString(config.delay1)) ;
                default:
                    return("---") ;
            }
        }

        /**
         * Gives the header text for each column, in the same order as getValueAt.
         */
        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return("Channel") ;
                case 1:
                    return("Current") ;
                case 2:
                    return("Coarse Delay") ;
                case 3:
                    return("Fine Delay") ;
                case 4:
                    return("Mark/space") ;
                case 5:
                    return("Threshold 0") ;
                case 6:
                    return("RX Delay 0") ;
                case 7:
                    return("Threshold 1") ;
                case 8:
                    return("RX Delay 1") ;
                default:
                    return("Unkown") ;
            }
        }
    }
    //--------------------------------------------------------------------------
     // Variables declaration - do not modify//GEN-BEGIN:variables
     private JTable bocSetupTable;
     private javax.swing.JTextField bpmPhaseText ;
     private javax.swing.JTextField bregPhaseText ;
     private javax.swing.JTextField clkCText ;
     private javax.swing.JButton jButton1;
     private javax.swing.JButton jButton2;
     private javax.swing.JLabel jLabel1;
     private javax.swing.JLabel jLabel10;
     private javax.swing.JLabel jLabel11;
     private javax.swing.JLabel jLabel12;
     private javax.swing.JLabel jLabel13;
     private javax.swing.JLabel jLabel2;
     private javax.swing.JLabel jLabel3;
     private javax.swing.JLabel jLabel4;
     private javax.swing.JLabel jLabel5;
     private javax.swing.JLabel jLabel6;
     private javax.swing.JLabel jLabel7;
     private javax.swing.JLabel jLabel8;
     private javax.swing.JLabel jLabel9;
     private javax.swing.JPanel jPanel1;
     private javax.swing.JPanel jPanel2;
     private javax.swing.JPanel jPanel3;
     private javax.swing.JPanel jPanel5;
     private javax.swing.JPanel jPanel6;
     private javax.swing.JScrollPane jScrollPane1;
     private javax.swing.JTabbedPane jTabbedPane1;
     private javax.swing.JTextField jTextField2;
     private javax.swing.JTextField jTextField3;
     private javax.swing.JTextField jTextField4;
     private javax.swing.JTextField jTextField6;
     private javax.swing.JButton refreshButton;
     private javax.swing.JTextField rxDacText ;
     private javax.swing.JTextField rxDataText ;
     private javax.swing.JTextField txDacText ;
     private javax.swing.JTextField vClock0Text ;
     private javax.swing.JTextField vClock1Text ;
     private javax.swing.JTextField vFineText ;
    // End of variables declaration//GEN-END:variables

    SctApiIPC api ;
    /**
     * Created lazily by getBocSetupTableModel during initComponents, and reused for every later
     * newData call.
     */
    BocSetupTableModel bocTableModel ;
    // Associated hardware identification
    int partition = 0 ;
    /**
     * Together with partition and rod, identifies the BOC for every api call. The default of 0 is
     * what the no-argument constructor uses.
     */
    int crate = 0;
    int rod = 0 ;
}
