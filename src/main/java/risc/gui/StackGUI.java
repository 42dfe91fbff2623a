/*
 * Shows emulator memory as a table of 4-byte words, highest address first, and colours the rows
 * that SP and FP point at. The table model keeps no data of its own. Every call reads the memory
 * size and words from the emulator through data(), so update only has to fire a rows-updated event
 * for the table to re-read everything. Two radio buttons switch a shared hexa flag that getValueAt
 * checks, and each switch calls update so the new format appears.
 */
package risc.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import risc.StringHelper;
import risc.debugger.Debugger;

// gestion de la fenetre de pile
public class StackGUI
{
    public JFrame frame;

    private JScrollPane stackScrollPanel;
    private JTable stackJTable;
    /**
     * One renderer per highlight colour, shared by all cells; each right-aligns its text.
     */
    private DefaultTableCellRenderer fpRenderer;
    private DefaultTableCellRenderer spRenderer;
    private DefaultTableCellRenderer pRenderer;
    private DefaultTableCellRenderer normalRenderer;

    /**
     * The model reads this on each cell fetch; false, the starting state, gives decimal text.
     */
    private boolean hexa;
    private JPanel hexaPanel;
    private JRadioButton hexaRadioButton;
    private JRadioButton deciRadioButton;
    private ButtonGroup hexaButtonGroup;

    private final StartGUI startGUI;
    private final MyTableModel model;

    public StackGUI(StartGUI startGUI)
    {
        this.startGUI = startGUI;
        this.hexa = false;
        
        // recuperation de la taille de l'ecran
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = screenSize.width;
        int screenHeight = screenSize.height;

        // creation de la fenetre de la pile
        frame = new JFrame("Stack");
        // One fifth of the screen wide and full height, at the top edge half way across.
        frame.setSize(screenWidth/5,
                      screenHeight);
        frame.setLocation((5*screenWidth)/10, 0);
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints bagc = new GridBagConstraints();
        bagc.fill = GridBagConstraints.BOTH;
        bagc.insets = new Insets(5, 5, 5, 5);
        bagc.weightx = 1;
        bagc.weighty = 1;

        // creation du modele et de la table de la pile
        model = new MyTableModel();
        fpRenderer = new DefaultTableCellRenderer();
        fpRenderer.setBackground(Color.green);
        fpRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        spRenderer = new DefaultTableCellRenderer();
        spRenderer.setBackground(Color.pink);
        spRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        pRenderer = new DefaultTableCellRenderer();
        pRenderer.setBackground(Color.cyan);
        pRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        normalRenderer = new DefaultTableCellRenderer();
        normalRenderer.setBackground(Color.white);
        normalRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        // The renderer is chosen per row, so both cells of a row share its colour: cyan when SP
        // and FP both hold this row's address, pink for SP alone, green for FP alone, white
        // otherwise.
        stackJTable = new JTable(model) {
                public TableCellRenderer 
                    getCellRenderer(int row, int column)
                {
                    int address = model.getRowAddress(row);
                    
                    if ( address == data().getRx(StackGUI.this.startGUI.SP) )
                    {
                        if ( address == data().getRx(StackGUI.this.startGUI.FP) )
                        {
                            return pRenderer;
                        }
                        else
                        {
                            return spRenderer;
                        }
                    }
                    else if ( address == data().getRx(StackGUI.this.startGUI.FP) )
                        return fpRenderer;
                    else
                        return normalRenderer;
                }
            };
        // A monospaced font at the table's current size keeps digits the same width so values line
        // up.
        stackJTable.setFont(new Font("Monospaced", Font.PLAIN,
                                     stackJTable.getFont().getSize()));
        stackScrollPanel = new JScrollPane(stackJTable);
        stackJTable.setPreferredScrollableViewportSize(new Dimension(80, 500));
        bagc.gridx = 0; bagc.gridy = 0; bagc.gridwidth = 1; bagc.gridheight = 1;
        bagc.weightx = 1; bagc.weighty = 1;
        frame.getContentPane().add(stackScrollPanel, bagc);

        hexaPanel = new JPanel();
        hexaPanel.setLayout(new GridBagLayout());
        bagc.gridx = 0; bagc.gridwidth = 1; bagc.gridheight = 1; bagc.weighty = 1; bagc.weightx = 1;
        hexaRadioButton = new JRadioButton("hexadecimal display");
        bagc.gridy = 0;
        hexaPanel.add(hexaRadioButton, bagc);
        deciRadioButton = new JRadioButton("decimal display", true);
        bagc.gridy = 1;
        hexaPanel.add(deciRadioButton, bagc);
        hexaButtonGroup = new ButtonGroup();
        hexaButtonGroup.add(hexaRadioButton);
        hexaButtonGroup.add(deciRadioButton);
        
        // The button panel sits below the table with zero weights, so the table takes all extra
        // space.
        bagc.gridx = 0; bagc.gridy = 2; bagc.gridwidth = 1; bagc.gridheight = 1; bagc.weighty = 0;
            bagc.weightx = 0;
        frame.getContentPane().add(hexaPanel, bagc);
        
        hexaRadioButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Both buttons are in one ButtonGroup, so selecting either clears the other;
                    // each listener sets hexa from its own button and then refreshes the table.
                    if ( hexaRadioButton.isSelected() )
                        hexa = true;
                    else
                        hexa = false;
                    update();
                }
            });
        deciRadioButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if ( deciRadioButton.isSelected() )
                        hexa = false;
                    else
                        hexa = true;
                    update();
                }
            });
    }

    /**
     * Fires an update for every row, which makes the table call getValueAt and getCellRenderer
     * again with the current emulator state and hexa flag.
     */
    public void update()
    {
        model.fireTableRowsUpdated(0,model.getRowCount()-1);
    }

    private Debugger data()
    {
        return startGUI.getEmulator();
    }

    private class MyTableModel extends AbstractTableModel
    {
        
        /**
         * Maps a row to a word address counting down from the top of memory: with 16384 bytes
         * there are 4096 rows, row 0 is address 16380 and row 4095 is address 0. Results are
         * always multiples of 4.
         */
        public int getRowAddress(int rowIndex)
        {
            rowIndex = data().getMemorySize()/4 - rowIndex - 1;
            rowIndex = rowIndex * 4;
            
            return rowIndex;
        }
        
        public int getColumnCount()
        { return 2; }
        
        public String getColumnName(int columnIndex)
        {
            switch ( columnIndex )
            {
            case 0:
                return "Address";
            case 1:
                return "Value";
            }

            // Only columns 0 and 1 exist; any other index raises an Error.
            throw new Error("col = " + columnIndex);
        }

        /**
         * Integer division drops a trailing partial word: a memory size of 10 gives 2 rows.
         */
        public int getRowCount()
        { return data().getMemorySize() / 4; }
        
        public Object getValueAt( int rowIndex, int columnIndex)
        {
            int address = getRowAddress(rowIndex);

            switch ( columnIndex )
            {
            case 0:
                return "" + address;
            case 1:
                // Hex text is 0x followed by StringHelper.toHexString of the word, called with 8
                // as its second argument; decimal text uses StringHelper.toDecString. The word is
                // read fresh from the emulator on each call.
                return (StackGUI.this.hexa ? "0x" + 
                        StringHelper.toHexString(
                                           data().getWordAt(address),
                                           8) :
                        StringHelper.toDecString(data().getWordAt(address)));
            }
            
            throw new Error("col = " + columnIndex);
        }
    }
}
