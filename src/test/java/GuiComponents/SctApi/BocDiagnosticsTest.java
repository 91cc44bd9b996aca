/*
 * Checks the BOC diagnostics panel against a partition server process that each test starts from
 * DATA. The checks reach into the panel's Swing tree by index: component 0 is a panel whose
 * component 7 is the slot field, and component 1 is a tabbed pane. Tab 0 of that pane holds the
 * channel setup table and tab 1 holds the global register fields. Tests change the server's BOC
 * state either directly through configureBOC or by clicking panel buttons, then read what the
 * panel shows.
 */
package GuiComponents.SctApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import GuiComponents.System.SystemInterface;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandIn;

public class BocDiagnosticsTest {

    /** ROD 0 0 0, the one that the window shows, in slot 5; configuring sets its channel 3. */
    private static final String DATA = "rod 0 0 0 5\n"
            + "registers 0 0 0 1 2 3 4 5 6 7 8 0x9\n"
            + "channel 0 0 0 3 0x80 0x1234 0x13 0x100 5 0x101 6\n";
    /**
     * The registers line's nine values as the register fields show them, in decimal, so 0x9
     * appears as 9.
     */
    private static final List<String> CONFIGURED = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9");

    private StandIn server;

    @Before
    public void startServer() throws Exception {
        // Started before the refresh, so SystemInterface finds this test's server instead of
        // references cached from an earlier test's server, which is stopped by then.
        server = new StandIn(DATA);
        SystemInterface.getInstance().refresh();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void showsTheRodsSlotAndChannelsInHex() {
        // The server's current BOC state stays zero until configureBOC copies in the values from
        // DATA, so configuring comes before the panel is built.
        SystemInterface.getInstance().getSctApi().configureBOC(0, 0, 0);
        BocDiagnostics panel = new BocDiagnostics();
        // The slot field shows the ROD slot from the rod line, 5, in decimal.
        assertEquals("5", ((JTextField) ((JPanel) panel.getComponent(0)).getComponent(7)).getText());
        assertEquals(48, panel.getBocSetupTableModel().getRowCount());
        // Row 3 is channel 3: its index, then the seven values in hex, with 0x1234 spread over two
        // cells, 0x12 and 0x34, for nine columns in all; 5 and 6 show as 0x5 and 0x6.
        assertEquals(Arrays.asList("3", "0x80", "0x12", "0x34", "0x13", "0x100", "0x5", "0x101", "0x6"), row(panel, 3));
        // Channel 47 has no channel line in DATA, so it keeps the zero configuration.
        assertEquals("0x0", panel.getBocSetupTableModel().getValueAt(47, 1));
    }

    @Test
    public void setupRefreshShowsTheBocsChannels() {
        BocDiagnostics panel = new BocDiagnostics();
        // Built before configuring, the panel shows the server's zero channels until Refresh on
        // tab 0 reads them again.
        assertEquals("0x0", panel.getBocSetupTableModel().getValueAt(3, 1));
        SystemInterface.getInstance().getSctApi().configureBOC(0, 0, 0);
        click(panel, 0, "Refresh");
        assertEquals("0x80", panel.getBocSetupTableModel().getValueAt(3, 1));
    }

    @Test
    public void reconfigureShowsTheConfigurationOnBothTabs() {
        BocDiagnostics panel = new BocDiagnostics();
        // Re-configure on tab 0 alone must update both the setup table and the register fields on
        // tab 1.
        click(panel, 0, "Re-configure");
        assertEquals(CONFIGURED, registers(panel));
        assertEquals("0x80", panel.getBocSetupTableModel().getValueAt(3, 1));
    }

    @Test
    public void registersRefreshShowsTheBocsRegisters() {
        BocDiagnostics panel = new BocDiagnostics();
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0", "0", "0", "0"), registers(panel));
        SystemInterface.getInstance().getSctApi().configureBOC(0, 0, 0);
        click(panel, 1, "Refresh");
        assertEquals(CONFIGURED, registers(panel));
    }

    @Test
    public void onlyAListedRodIsValid() {
        BocDiagnostics panel = new BocDiagnostics();
        assertTrue(panel.isRODValid());
        panel.setPartition(1);
        // ROD 1 0 0 has no rod line in DATA, so the server reports it absent.
        assertFalse(panel.isRODValid());
    }

    @Test
    public void withoutTheServerThePanelShowsNoApi() throws Exception {
        // Closing the server removes its partition, and the refresh drops cached lookups, so the
        // panel finds no API and builds an empty table.
        server.close();
        SystemInterface.getInstance().refresh();
        BocDiagnostics panel = new BocDiagnostics();
        assertEquals("No API", ((JTextField) ((JPanel) panel.getComponent(0)).getComponent(7)).getText());
        assertEquals(0, panel.getBocSetupTableModel().getRowCount());
    }

    private static List<Object> row(BocDiagnostics panel, int row) {
        List<Object> cells = new ArrayList<>();
        for (int col = 0; col < 9; col++) {
            cells.add(panel.getBocSetupTableModel().getValueAt(row, col));
        }
        return cells;
    }

    private static void click(BocDiagnostics panel, int tab, String text) {
        // Every button on the tab with exactly this text is clicked, not just the first; if none
        // matches, nothing happens.
        for (Component button : find(tab(panel, tab), AbstractButton.class, new ArrayList<>())) {
            if (((AbstractButton) button).getText().equals(text)) {
                ((AbstractButton) button).doClick();
            }
        }
    }

    /** The Global Registers tab's fields, in the order in which they show. */
    private static List<String> registers(BocDiagnostics panel) {
        List<String> texts = new ArrayList<>();
        for (Component field : find(tab(panel, 1), JTextField.class, new ArrayList<>())) {
            texts.add(((JTextField) field).getText());
        }
        return texts;
    }

    private static Container tab(BocDiagnostics panel, int index) {
        // The panel's component 1 must be the tabbed pane; any other layout fails here with a
        // ClassCastException.
        return (Container) ((JTabbedPane) panel.getComponent(1)).getComponentAt(index);
    }

    /**
     * Depth first, each component is added before its own children, so matches follow the order in
     * which the containers hold them; found is filled in place and returned.
     */
    private static List<Component> find(Container container, Class<?> type, List<Component> found) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(component);
            }
            if (component instanceof Container) {
                find((Container) component, type, found);
            }
        }
        return found;
    }
}
