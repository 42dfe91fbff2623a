/*
 * Shows the emulator's 32 general registers, the PC and the instruction held in IR as a two-column
 * table in its own window. The constructor fills a 34-row array with register names and current
 * values and wraps it in a RiscTable shown by a JTable. updateData later writes fresh values into
 * that model's second column, and each write fires a cell event so the table redraws.
 */
package risc.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class RegistersGUI
{
    public JFrame frame;

    /**
     * 34 rows: indices 0 to 31 hold the general registers, 32 the PC and 33 the IR; column 0 holds
     * names and column 1 contents.
     */
    private Object[][] registerData = new Object[34][2];
    private String[] columnNames = new String[2];
    private RiscTable registerTable;
    private JTable displayJTable;
    private JScrollPane scrollPanel;
    private final StartGUI startGUI;

    public RegistersGUI(StartGUI startGUI)
    {
        this.startGUI = startGUI;
        
        // on recupere la taille de l'ecran
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = screenSize.width;
        int screenHeight = screenSize.height;
        
        frame = new JFrame("Registers");
        // One fifth of the screen wide and two thirds high, placed three tenths across and one
        // third down.
        frame.setSize(screenWidth/5,
                      (2*screenHeight)/3);
        frame.setLocation((3*screenWidth)/10, screenHeight/3);
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints bagc = new GridBagConstraints();
        bagc.fill = GridBagConstraints.BOTH;
        bagc.insets = new Insets(5, 5, 5, 5);
        bagc.weightx = 1;
        bagc.weighty = 1;

        int x;
        for ( x = 0; x < 32; x++)
        {
            this.registerData[x][0] = this.startGUI.writer.getRegisterName(x);
            this.registerData[x][1] = new Integer(this.startGUI.getEmulator().getRx(x));
        }
        this.registerData[32][0] = "PC";
        this.registerData[32][1] = new Integer(this.startGUI.getEmulator().getPC());
        this.registerData[33][0] = "IR";
        // IR is shown as the text from writer.getInstructionString, not as a number.
        this.registerData[33][1] = this.startGUI.writer.getInstructionString
                                             (this.startGUI.getEmulator().getIR());
        this.columnNames[0] = "Reg";
        this.columnNames[1] = "Content";
        // RiscTable copies this array, so later changes must go through registerTable.setValueAt,
        // not registerData.
        this.registerTable = new RiscTable(this.columnNames, this.registerData);
        this.displayJTable = new JTable(this.registerTable);
        // Keeps the name column narrow, at most 40 pixels, so most of the width goes to contents.
        TableColumn col = displayJTable.getColumnModel().getColumn(0);
        col.setPreferredWidth(30);
        col.setMaxWidth(40);
        this.scrollPanel = new JScrollPane(displayJTable);
        displayJTable.setPreferredScrollableViewportSize(new Dimension(80, 300));
        bagc.gridx = 0; bagc.gridy = 0; bagc.gridwidth = 1; bagc.gridheight = 1;
        frame.getContentPane().add(scrollPanel, bagc);
    }

    /**
     * Only column 1 is rewritten, so the names set in the constructor stay. Row indices must match
     * the layout built there: 0 to 31 for registers, 32 for PC and 33 for IR.
     */
    protected void updateData()
    {
        int x;
        for ( x = 0; x < 32; x++)
        {
            this.registerTable.setValueAt(new Integer(this.startGUI.getEmulator().getRx(x)),
                                          x,
                                          1);
        }
        this.registerTable.setValueAt(new Integer(this.startGUI.getEmulator().getPC()),
                                      32,
                                      1);
        this.registerTable.setValueAt(this.startGUI.writer.getInstructionString
                (this.startGUI.getEmulator().getIR()),
                                      33,
                                      1);
    }
}
