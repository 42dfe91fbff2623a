/*
 * Shows the Debugger's active calls as a two-column table, innermost call in row 0. The rows are
 * rebuilt from scratch only when updateData() runs. Each row names the called address by its first
 * label, or by its hex address when it has none, next to the address the call returns to.
 */
package risc.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import risc.RISC;
import risc.debugger.Debugger;

/**
 * Window listing the active calls, innermost first: the called label (or address) and the
 * return address.
 */
public class FunctionGUI
{
    public JFrame frame;

    private String[] columnNames = { "Function", "Return to" };
    private RiscTable traceTable;
    private JTable displayJTable;
    private JScrollPane scrollPanel;
    private final StartGUI startGUI;

    public FunctionGUI(StartGUI startGUI)
    {
        this.startGUI = startGUI;

        // on recupere la taille de l'ecran
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = screenSize.width;
        int screenHeight = screenSize.height;

        frame = new JFrame("Trace");
        // Takes the left fifth of the screen and its lower two thirds.
        frame.setSize(screenWidth/5,
                      (2*screenHeight)/3);
        frame.setLocation(0, screenHeight/3);
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints bagc = new GridBagConstraints();
        bagc.fill = GridBagConstraints.BOTH;
        bagc.insets = new Insets(5, 5, 5, 5);
        bagc.weightx = 1;
        bagc.weighty = 1;

        this.traceTable = new RiscTable(this.columnNames, new Object[0][]);
        this.displayJTable = new JTable(this.traceTable);
        this.scrollPanel = new JScrollPane(displayJTable);
        bagc.gridx = 0; bagc.gridy = 0; bagc.gridwidth = 1; bagc.gridheight = 1;
        frame.getContentPane().add(scrollPanel, bagc);
    }

    /**
     * Rebuilds the rows from the debugger's active calls.
     */
    protected void updateData()
    {
        Debugger emu = this.startGUI.getEmulator();
        // This is the debugger's own list, so the rows are a snapshot of it taken at this call.
        List<Debugger.Call> calls = emu.getCalls();
        Object[][] data = new Object[calls.size()][2];
        for ( int x = 0; x < data.length; x++ )
        {
            Debugger.Call call = calls.get(x);
            String label = emu.getLabel(call.address);
            // A call into address 16 that has no label shows as "0x00000010".
            data[x][0] = label != null ? label : RISC.Helper.getAddressString(call.address);
            // The return address is the calling BSR's address plus 4.
            data[x][1] = RISC.Helper.getAddressString(call.returnAddress);
        }
        this.traceTable.update(this.columnNames, data);
    }
}
