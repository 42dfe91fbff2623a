package risc.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows directories and assembly files (*.asm) in the Load Program dialog.
 */
public class AsmFileFilter extends FileFilter
{
    public boolean accept(File f)
    {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".asm");
    }

    public String getDescription()
    {
        return "Assembly files (*.asm)";
    }
}
