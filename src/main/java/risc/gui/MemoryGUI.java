/*
 * Shows how the emulator's memory is split between stack, code and free space, as a coloured bar
 * with three percentage labels in its own window. The constructor and updateData work out the
 * sizes the same way. They read the memory size from the emulator, count the stack as everything
 * from the address in SP up to the end of memory, and take the code size from StartGUI. They then
 * hand these sizes to the inner canvas and the labels. updateData reuses the canvas and labels the
 * constructor built, so the window is refreshed in place.
 */
package risc.gui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JLabel;

// gestion de la fenetre de memoire
public class MemoryGUI
{
    /**
     * Left public; closing the window only hides it (HIDE_ON_CLOSE), so the same frame can be
     * shown again later.
     */
    public JFrame frame;

    private JLabel stackLabel;
    private JLabel freeLabel;
    private JLabel codeLabel;
    private MemoryCanvas memoryCanvas;
    private StartGUI startGUI;

    public MemoryGUI(StartGUI startGUI)
    {
        this.startGUI = startGUI;
        
        // on recupere la taille de l'ecran
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = screenSize.width;
        int screenHeight = screenSize.height;

        // on cree la fenetre
        frame = new JFrame("Memory");
        // The window is one tenth of the screen wide and two thirds high, placed two tenths across
        // and one third down; the registers and stack windows open to its right at three and five
        // tenths.
        frame.setSize(screenWidth/10,
                      (2*screenHeight)/3);
        frame.setLocation((2*screenWidth)/10, screenHeight/3);
        // Uses the first font the local graphics environment reports, so the font depends on the
        // machine.
        frame.setFont
            (GraphicsEnvironment.getLocalGraphicsEnvironment().
             getAllFonts()[0]);
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints bagc = new GridBagConstraints();
        bagc.fill = GridBagConstraints.BOTH;
        bagc.insets = new Insets(5, 5, 5, 5);
        bagc.weightx = 1;
        bagc.weighty = 1;

        // on initialise les labels
        int memorySize = this.startGUI.getEmulator().getMemorySize();
        // The stack size is the byte count from the address in SP up to the end of memory: memory
        // 16384 and SP 16000 give 384.
        int stackSize = memorySize - 
            this.startGUI.getEmulator().getRx(startGUI.SP);
        int codeSize = this.startGUI.getProgramSize();
        double stackPercent = ((double)stackSize / memorySize);
        double codePercent = ((double)codeSize / memorySize);
        // Free space is whatever neither stack nor code takes: 16384 bytes with 384 of stack and
        // 1024 of code leave 14976, shown as 91.40.
        double freePercent = ((double)(memorySize - (stackSize+codeSize))) /
            memorySize;
        String stackText = (new Double(stackPercent * 100)).toString();
        // The percent text is cut to its first five characters, not rounded: 384 of 16384 is
        // 2.34375, shown as 2.343.
        if ( stackText.length() > 5 )
            stackText = stackText.substring(0,5);
        String codeText = (new Double(codePercent * 100)).toString();
        if ( codeText.length() > 5 )
            codeText = codeText.substring(0,5);
        String freeText = (new Double(freePercent * 100)).toString();
        if ( freeText.length() > 5 )
            freeText = freeText.substring(0,5);
        memoryCanvas = new MemoryCanvas(memorySize, stackSize, codeSize);

        // on colle tout
        bagc.gridx = 0; bagc.gridy = 0;
        bagc.gridwidth = 1; bagc.gridheight = 1;
        bagc.weighty = 1;
        // The canvas takes row 0 and is the only cell with weighty 1, so it absorbs all extra
        // height while the three labels below keep their natural size.
        frame.getContentPane().add(memoryCanvas, bagc);

        stackLabel = new JLabel("Stack: " + stackText + "%");
        bagc.gridx = 0; bagc.gridy = 1;
        bagc.gridwidth = 1; bagc.gridheight = 1;
        bagc.weighty = 0;
        frame.getContentPane().add(stackLabel, bagc);
        stackLabel.setForeground(Color.blue);
        
        freeLabel = new JLabel("Free: " + freeText + "%");
        bagc.gridx = 0; bagc.gridy = 2;
        bagc.gridwidth = 1; bagc.gridheight = 1;
        bagc.weighty = 0;
        frame.getContentPane().add(freeLabel, bagc);
        freeLabel.setForeground(Color.white);

        codeLabel = new JLabel("Code: " + codeText + "%");
        bagc.gridx = 0; bagc.gridy = 3;
        bagc.gridwidth = 1; bagc.gridheight = 1;
        bagc.weighty = 0;
        frame.getContentPane().add(codeLabel, bagc);
        codeLabel.setForeground(Color.red);
    }

    protected void updateData()
    {
        // Recomputes the constructor's sizes from the current emulator state; the canvas keeps the
        // memory size it got at construction and only receives new code and stack sizes.
        int memorySize = startGUI.getEmulator().getMemorySize();
        int stackSize = memorySize - 
            startGUI.getEmulator().getRx(startGUI.SP);
        int codeSize = startGUI.getProgramSize();

        memoryCanvas.setCodeSize(codeSize);
        memoryCanvas.setStackSize(stackSize);
        // The setters only store values and the canvas draws in paint, so without repaint the bar
        // would show the old split.
        memoryCanvas.repaint();

        double stackPercent = ((double)stackSize / memorySize);
        double codePercent = ((double)codeSize / memorySize);
        double freePercent = ((double)(memorySize - (stackSize+codeSize))) / 
            memorySize;

        String stackText = (new Double(stackPercent * 100)).toString();
        if ( stackText.length() > 5 )
            stackText = stackText.substring(0,5);
        String codeText = (new Double(codePercent * 100)).toString();
        if ( codeText.length() > 5 )
            codeText = codeText.substring(0,5);
        String freeText = (new Double(freePercent * 100)).toString();
        if ( freeText.length() > 5 )
            freeText = freeText.substring(0,5);
        
        // Each refresh resets the colours along with the text.
        stackLabel.setText("Stack: " + stackText + "%");
        stackLabel.setForeground(Color.blue);
        freeLabel.setText("Free: " + freeText + "%");
        freeLabel.setForeground(Color.white);
        codeLabel.setText("Code: " + codeText + "%");
        codeLabel.setForeground(Color.red);
    }
    
    /**
     * Draws the split as one vertical bar: code in red at the bottom, stack in blue at the top and
     * free memory in white between, each scaled by its share of memorySize.
     */
    private class MemoryCanvas extends Canvas
    {
        /**
         * Held as doubles so the scaling in paint divides in floating point.
         */
        private double memorySize;
        private double stackSize;
        private double codeSize;

        public MemoryCanvas(double memorySize, double stackSize, double codeSize)
        {
            this.memorySize = memorySize;
            this.stackSize = stackSize;
            this.codeSize = codeSize;
        }

        public void setMemorySize(int memorySize)
        {
            this.memorySize = memorySize;
        }

        public void setStackSize(int stackSize)
        {
            this.stackSize = stackSize;
        }

        public void setCodeSize(int codeSize)
        {
            this.codeSize = codeSize;
        }

        public void paint(Graphics g)
        {
            int x = 0;
            int y = 0;
            int h = 0;
            int w = 0;
            int codeHeight = 0;
            int stackHeight = 0;
            Dimension s = this.getSize();
            int canvasWidth = s.width;
            int canvasHeight = s.height;
            
            // code en bas
            w = canvasWidth;
            // The height is truncated toward zero: on a 400-pixel canvas, 1024 of 16384 bytes of
            // code gives exactly 25 pixels.
            h = (new Double((canvasHeight * codeSize) / memorySize)).intValue();
            codeHeight = h;
            x = 0;
            y = canvasHeight - h;
            g.setColor(Color.red);
            g.fillRect(x, y, w, h);
            
            // pile en haut
            w = canvasWidth;
            // 384 of 16384 bytes on 400 pixels gives 9.375, which is drawn as 9 pixels.
            h = (new Double((canvasHeight * stackSize) / memorySize)).intValue();
            stackHeight = h;
            x = 0;
            y = 0;
            g.setColor(Color.blue);
            g.fillRect(x, y, w, h);
            
            // memoire libre entre les deux
            w = canvasWidth;
            // The free strip takes the leftover pixels, so any truncation loss ends up white: 400
            // - (25 + 9) = 366 pixels, starting at y = 9.
            h = canvasHeight - (codeHeight + stackHeight);
            x = 0;
            g.setColor(Color.white);
            y = stackHeight;
            g.fillRect(x, y, w, h);
        }
    }
}
