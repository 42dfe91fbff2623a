/*
 * Table model that serves a private copy of column names and a row-by-column cell array to a
 * JTable. The constructor and update both copy their inputs, so callers change cells only through
 * setValueAt or update. Each of these fires the Swing events an attached table needs in order to
 * redraw.
 */
package risc.gui;

import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

public class RiscTable extends AbstractTableModel
{
    private String[] columnNames;
    private Object[][] data;

    /**
     * Copies only the first columnNames.length cells of each row, so longer rows are cut; a row
     * shorter than that makes the copy throw ArrayIndexOutOfBoundsException.
     */
    public RiscTable(String[] columnNames, Object[][] data) throws ArrayIndexOutOfBoundsException
    {
        int x;
        int y;
        
        this.columnNames = new String[columnNames.length];
        
        for ( x = 0; x < columnNames.length; x++)
        {
            this.columnNames[x] = columnNames[x];
        }

        this.data = new Object[data.length][columnNames.length];
        
        for ( x = 0; x < data.length; x++ )
        {
            for ( y = 0; y < columnNames.length; y++ )
            {
                this.data[x][y] = data[x][y];
            }
        }
    }

    public int getColumnCount()
    {
        return this.columnNames.length;
    }

    public int getRowCount()
    {
        return this.data.length;
    }

    public String getColumnName(int col)
    {
        return this.columnNames[col];
    }

    public Object getValueAt(int row, int col)
    {
        return this.data[row][col];
    }

    public void setValueAt(Object value, int row, int col)
    {
        // The event after the store lets an attached JTable repaint that single cell.
        this.data[row][col] = value;
        fireTableCellUpdated(row,col);
    }

    /**
     * Replaces all contents. It fires a structure change when the column names change, else insert
     * or delete events for the change in row count, then marks every cell as updated.
     */
    public void update(String[] columnNames, Object[][] data)
    {
        int x;
        int y;
        // The old row count and names are saved before being replaced so the events below can
        // describe the change: going from 3 to 5 rows with the same names fires rows inserted 3 to
        // 4.
        int r1 = this.getRowCount();
        String[] c1 = this.columnNames;
        
        this.columnNames = new String[columnNames.length];
        
        for ( x = 0; x < columnNames.length; x++)
        {
            this.columnNames[x] = columnNames[x];
        }

        this.data = new Object[data.length][columnNames.length];
        
        for ( x = 0; x < data.length; x++ )
        {
            for ( y = 0; y < columnNames.length; y++ )
            {
                this.data[x][y] = data[x][y];
            }
        }

        int I = this.getRowCount();
        if ( !Arrays.equals(c1, columnNames) )
            fireTableStructureChanged();
        else if ( r1 < I )
            fireTableRowsInserted(r1, I-1);
        else if ( I < r1 )
            fireTableRowsDeleted(I, r1-1);
        
        for ( x=0; x<I; x++)
        {
            for ( y=0; y<this.getColumnCount(); y++ )
            {
                fireTableCellUpdated(x,y);
            }
        }
    }

    /**
     * Writes each row's cells tab-separated to standard output, then a separator line.
     */
    public void printDebugData()
    {
        int x;
        int y;
        int I = this.getRowCount();
        int J = this.getColumnCount();

        for ( x=0; x<I; x++ )
        {
            System.out.print("    row " + x + ":\t");
            for ( y=0; y<J; y++ )
            {
                System.out.print("" + this.data[x][y] + "\t");
            }
            System.out.println();
        }
        System.out.println("-------------------------------------");
    }
    
}
