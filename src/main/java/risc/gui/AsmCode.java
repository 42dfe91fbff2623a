/*
 * Shows the debugger's memory from address 0 as a table with one row per word, covering the
 * program size that StartGUI reports. Row x always stands for byte address 4 * x, both when rows
 * are built and when a double-click toggles a breakpoint. update() reads each address's breakpoint
 * mark, label and word from the Debugger, decodes the word through StartGUI's writer, and then
 * selects the PC's row. The table shows nothing new until update() runs again, which is why the
 * click handler calls it after each toggle.
 */
package risc.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import risc.RISC;
import risc.debugger.Debugger;

/**
 * Window listing the loaded program, one row per word: breakpoint mark, address, label and
 * instruction. A double-click on a row toggles the breakpoint at its address.
 */
public class AsmCode
{
    public JFrame frame;

    private String[] columnNames = { "BP", "Address", "Label", "Instruction" };
    private RiscTable codeTable;
    private JTable displayJTable;
    private JScrollPane scrollPanel;
    private final StartGUI startGUI;

    public AsmCode(StartGUI startGUI)
    {
        this.startGUI = startGUI;

        // on recupere la taille de l'ecran
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = screenSize.width;
        int screenHeight = screenSize.height;

        frame = new JFrame("Code");
        // Takes the right three tenths of the screen at full height; on a 1920-pixel-wide screen
        // the frame is 576 wide and starts at x = 1344.
        frame.setSize((3*screenWidth)/10,
                      screenHeight);
        frame.setLocation((7*screenWidth)/10, 0);
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints bagc = new GridBagConstraints();
        bagc.fill = GridBagConstraints.BOTH;
        bagc.insets = new Insets(5, 5, 5, 5);
        bagc.weightx = 1;
        bagc.weighty = 1;

        this.codeTable = new RiscTable(this.columnNames, new Object[0][]);
        this.displayJTable = new JTable(this.codeTable);
        displayJTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Column 0 holds only the "*" breakpoint mark, so it is kept narrow.
        TableColumn col = displayJTable.getColumnModel().getColumn(0);
        col.setPreferredWidth(25);
        col.setMaxWidth(30);
        displayJTable.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e)
                {
                    int row = displayJTable.rowAtPoint(e.getPoint());
                    // rowAtPoint gives -1 for a click below the last row, and the row >= 0 test
                    // skips that case.
                    if ( e.getClickCount() == 2 && row >= 0 )
                    {
                        // A double-click on row 3 toggles the breakpoint at byte address 12.
                        AsmCode.this.startGUI.getEmulator().toggleBP(4 * row);
                        // Rebuilds the rows so the "*" appears or disappears at once.
                        update();
                    }
                }
            });
        this.scrollPanel = new JScrollPane(displayJTable);
        bagc.gridx = 0; bagc.gridy = 0; bagc.gridwidth = 1; bagc.gridheight = 1;
        frame.getContentPane().add(scrollPanel, bagc);
    }

    /**
     * Rebuilds the rows from the program in memory, then selects and shows the row at the PC.
     */
    protected void update()
    {
        Debugger emu = this.startGUI.getEmulator();
        // Integer division, so a byte count that is not a multiple of 4 loses its partial word.
        int rows = this.startGUI.getProgramSize() / 4;
        Object[][] data = new Object[rows][4];
        for ( int x = 0; x < rows; x++ )
        {
            // When several labels share an address, getLabel gives the first one in the source;
            // null shows as an empty cell.
            String label = emu.getLabel(4 * x);
            data[x][0] = emu.isBP(4 * x) ? "*" : "";
            data[x][1] = RISC.Helper.getAddressString(4 * x);
            data[x][2] = label != null ? label : "";
            // A word with no defined opcode comes back from the writer as "??? 0x" followed by its
            // hex digits, not as an exception.
            data[x][3] = this.startGUI.writer.getInstructionString(emu.getWordAt(4 * x));
        }
        this.codeTable.update(this.columnNames, data);

        int row = emu.getPC() / 4;
        // Java division truncates toward zero, so a PC of -2 would give row 0; the PC >= 0 test
        // keeps that from selecting a row. A PC past the program, such as 100 in a 9-row listing
        // (row 25), clears the selection instead.
        if ( emu.getPC() >= 0 && row < rows )
        {
            displayJTable.setRowSelectionInterval(row, row);
            displayJTable.scrollRectToVisible(displayJTable.getCellRect(row, 0, true));
        }
        else
            displayJTable.clearSelection();
    }
}
