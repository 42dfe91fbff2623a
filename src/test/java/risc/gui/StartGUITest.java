/*
 * Drives the debugger through its command methods as menus and buttons would. It then reads
 * private widgets and the running flag by reflection to check status, output, tables and window
 * visibility. Each test puts the program's input on System.in before building the debugger.
 * Commands run on a separate thread, so each test waits on the running flag before checking. Other
 * tests cover table model updates, a missing file and the command-line entry point, whose window
 * is found by title and driven by a button click; every frame is disposed after each test.
 */
package risc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

/**
 * The debugger as a user drives it, on the README's example: the program prints the memory size,
 * then sums the numbers it reads until 0 through the subroutine "add" (at 72), whose BSR is at 48.
 */
public class StartGUITest
{
    /**
     * The path is relative to the working directory.
     */
    private static final String EXAMPLE = "examples/sum.asm";
    /**
     * The BSR's row in the code table. Rows are one word each, so its address is 4 * 12 = 48.
     */
    private static final int BSR_ROW = 12;

    private StartGUI gui;

    @After
    public void closeWindows()
    {
        // Disposing every frame keeps one test's windows from showing in the next, which
        // countShowing relies on.
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    private StartGUI start(String input, String file)
    {
        // Input goes on System.in before the debugger is built, and the example reads its numbers
        // from there.
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        // 16 * 1024 = 16384 bytes of memory, the number the example prints first.
        gui = new StartGUI(16 * 1024, false, file);
        return gui;
    }

    private static Object field(Object o, String name) throws Exception
    {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private String status() throws Exception
    {
        return ((JLabel) field(gui, "statusbar")).getText();
    }

    private String messages() throws Exception
    {
        return ((JTextArea) field(gui, "taMessages")).getText();
    }

    private JFrame window(String name) throws Exception
    {
        return (JFrame) field(field(gui, name), "frame");
    }

    private JTable table(String window) throws Exception
    {
        return (JTable) field(field(gui, window), "displayJTable");
    }

    /**
     * Waits for the command's run thread to end.
     */
    private void await() throws Exception
    {
        // Polls every 10 ms and gives up after 1000 tries, about 10 seconds.
        for (int i = 0; (Boolean) field(gui, "running"); i++)
        {
            assertTrue("still running", i < 1000);
            Thread.sleep(10);
        }
    }

    private void doubleClick(JTable table, int row)
    {
        // Takes column 1 of the row and aims one pixel inside the cell so the point lands within
        // it.
        Rectangle r = table.getCellRect(row, 1, true);
        // A click count of 2 makes this a double click, sent straight to the table rather than
        // through the event queue.
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                                           0, r.x + 1, r.y + 1, 2, false));
    }

    @Test
    public void runPrintsTheProgramsOutput() throws Exception
    {
        start("3\n4\n0\n", EXAMPLE);
        assertEquals("Ready", status());
        gui.doRun();
        await();
        assertEquals("terminated successfully", status());
        // 16384 is the memory size, and 7 is the sum 3 + 4 before the 0 that ends input.
        assertEquals("16384\n7\n", messages());
    }

    @Test
    public void breakpointSetInTheCodeWindowStopsRun() throws Exception
    {
        start("3\n4\n0\n", EXAMPLE);
        gui.doToggleCode();
        JTable code = table("asmCode");
        assertEquals(24, code.getRowCount());
        // BSR 6 jumps 6 words ahead: 48 + 24 = 72, the row 18 labelled add.
        assertEquals("BSR 6", code.getValueAt(BSR_ROW, 3));
        assertEquals("add", code.getValueAt(18, 2));
        doubleClick(code, BSR_ROW);
        // The double click sets a breakpoint, marked with * in column 0.
        assertEquals("*", code.getValueAt(BSR_ROW, 0));

        gui.doRun();
        await();
        assertEquals("stopped", status());
        // The run stops before the BSR at 48, and the table selects its row.
        assertEquals(4 * BSR_ROW, gui.getEmulator().getPC());
        assertEquals(BSR_ROW, code.getSelectedRow());

        doubleClick(code, BSR_ROW);
        // A second double click clears the breakpoint, so the next run goes to the end.
        assertEquals("", code.getValueAt(BSR_ROW, 0));
        gui.doRun();
        await();
        assertEquals("terminated successfully", status());
    }

    @Test
    public void stepsThroughTheProgram() throws Exception
    {
        start("3\n4\n0\n", EXAMPLE);
        gui.doStepIn();
        await();
        assertEquals("stopped", status());
        // One step executes the instruction at 0.
        assertEquals(4, gui.getEmulator().getPC());

        // The breakpoint is set on the emulator directly, without the code window.
        gui.getEmulator().toggleBP(4 * BSR_ROW);
        gui.doRun();
        await();
        gui.doStepIn();
        await();
        // Stepping into the BSR at 48 enters add at 72.
        assertEquals(72, gui.getEmulator().getPC());
        JTable trace = table("functionStack");
        assertEquals(1, trace.getRowCount());
        assertEquals("add", trace.getValueAt(0, 0));
        // The trace lists add with return address 0x34 = 52, the word after the BSR.
        assertEquals("0x00000034", trace.getValueAt(0, 1));

        gui.doStepOut();
        await();
        assertEquals(52, gui.getEmulator().getPC());
        // Stepping out runs to the return and removes the trace entry.
        assertEquals(0, trace.getRowCount());

        gui.doRun();
        await();
        // The loop calls add again for the second number, so the run stops at the same breakpoint.
        assertEquals(4 * BSR_ROW, gui.getEmulator().getPC());
        gui.doStepOver();
        await();
        assertEquals(52, gui.getEmulator().getPC());
        // Step over runs the whole call, after which the word at 1024 holds 7, which equals 3 + 4.
        assertEquals(7, gui.getEmulator().getWordAt(1024));

        // Ignores the breakpoint at 48, so the final 0 ends the program.
        gui.doRunWithoutBPs();
        await();
        assertEquals("terminated successfully", status());
        assertEquals("16384\n7\n", messages());
    }

    @Test
    public void stopEndsARunAndRestartReloadsKeepingBreakpoints() throws Exception
    {
        File file = File.createTempFile("loop", ".asm");
        file.deleteOnExit();
        // The loop is endless, so only a stop or a restart can end the run.
        Files.writeString(file.toPath(), "loop: ADDI R1, R1, 1\n      BR loop\n");
        start("", file.getPath());
        gui.doRun();
        // Waits until the run thread has executed at least one ADDI.
        while (gui.getEmulator().getRx(1) == 0)
            Thread.sleep(1);
        gui.doStop();
        await();
        assertEquals("stopped", status());

        // Set before the restart to show that restarting keeps it.
        gui.getEmulator().toggleBP(4);
        gui.doRestart();
        assertEquals("Ready", status());
        assertEquals(0, gui.getEmulator().getPC());
        // Restart reloads the program, so PC and R1 are 0 again.
        assertEquals(0, gui.getEmulator().getRx(1));
        gui.doRun();
        await();
        assertEquals("stopped", status());
        assertEquals(4, gui.getEmulator().getPC());
        // The run stops at the BR at 4 after one ADDI.
        assertEquals(1, gui.getEmulator().getRx(1));

        // Restart during a run stops it, and the next command starts from a fresh load.
        gui.doRunWithoutBPs();
        while (gui.getEmulator().getRx(1) < 2)
            Thread.sleep(1);
        gui.doRestart();
        await();
        // Restart on a running program reports stopped, as doStop does.
        assertEquals("stopped", status());
        gui.doStepIn();
        await();
        assertEquals(4, gui.getEmulator().getPC());
        // The step starts from the reloaded program, so after one ADDI R1 is 1 and PC is 4.
        assertEquals(1, gui.getEmulator().getRx(1));
    }

    @Test
    public void tableFollowsChangedColumns()
    {
        RiscTable model = new RiscTable(new String[] { "a", "b" }, new Object[][] { { 1, 2 } });
        JTable table = new JTable(model);
        // update replaces both columns and rows, and the JTable rebuilds its columns from the
        // model.
        model.update(new String[] { "c" }, new Object[][] { { 3 } });
        assertEquals(1, table.getColumnCount());
        assertEquals("c", table.getColumnName(0));
    }

    @Test
    public void viewMenuShowsAndHidesEachWindow() throws Exception
    {
        start("", EXAMPLE);
        String[] windows = { "registers", "memory", "asmCode", "stack", "functionStack" };
        // The five windows named in the array, each reached through its frame field.
        gui.doShowAll();
        for (String w : windows)
            assertTrue(w, window(w).isVisible());
        gui.doHideAll();
        for (String w : windows)
            assertFalse(w, window(w).isVisible());

        gui.doToggleRegisters();
        gui.doToggleMemory();
        gui.doToggleCode();
        gui.doToggleStack();
        gui.doToggleTrace();
        for (String w : windows)
            assertTrue(w, window(w).isVisible());
        gui.doStepIn();
        await();
        // Row 30 is R30, which system call 13 set to the 16384-byte memory size. Row 33 shows the
        // instruction just executed as text.
        assertEquals(16384, table("registers").getValueAt(30, 1));
        assertEquals("SYSCALL R30, R0, 13", table("registers").getValueAt(33, 1));
        gui.doToggleCode();
        assertFalse(window("asmCode").isVisible());
    }

    @Test
    public void missingFileIsReportedInTheStatusBar() throws Exception
    {
        start("", "no/such.asm");
        // Only the last segment of the path appears in the message.
        assertEquals("File not found: such.asm", status());
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text)
    {
        // Searches the component tree depth-first and returns the first match.
        for (Component child : c.getComponents())
        {
            // A null text matches any component of the type. With text given, the child is cast to
            // JButton, so text is passed only when looking for buttons.
            if (type.isInstance(child)
                && (text == null || text.equals(((JButton) child).getText())))
                return type.cast(child);
            if (child instanceof Container)
            {
                T found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void commandLineOptionsBehaveAsTheUsageSays() throws Exception
    {
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try
        {
            // -help returns 0 and prints exactly the usage text.
            assertEquals(0, RiscDebugger.run(new String[] { "-help" }));
            assertEquals(RiscDebugger.usage(), printed.toString());
            // An unknown option, a non-numeric memory size and a second file each return 1.
            assertEquals(1, RiscDebugger.run(new String[] { "-bad" }));
            assertEquals(1, RiscDebugger.run(new String[] { "-mem=lots" }));
            assertEquals(1, RiscDebugger.run(new String[] { EXAMPLE, EXAMPLE }));
        }
        finally
        {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        // None of these calls left a window showing.
        assertEquals(0, countShowing());

        System.setIn(new ByteArrayInputStream("5\n0\n".getBytes()));
        // A valid command line returns 0 and leaves the main window open.
        assertEquals(0, RiscDebugger.run(new String[] { "-mem=8192", "-verbose", EXAMPLE }));
        JFrame main = null;
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && f.getTitle().equals("Simple RISC Debugger"))
                main = (JFrame) f;
        find(main, JButton.class, "Run").doClick();
        // The status label is the third child of the content pane.
        JLabel status = (JLabel) main.getContentPane().getComponent(2);
        for (int i = 0; !status.getText().startsWith("terminated"); i++)
        {
            assertTrue(status.getText(), i < 1000);
            Thread.sleep(10);
        }
        // 8192 is the memory size from -mem, the GC line comes from -verbose, and 5 is the sum of
        // 5 and 0.
        assertEquals("8192\n"
                     + "[GC] heap address = 1024, heap size = 1024 Byte, stack pointer = R30\n"
                     + "5\n",
                     find(main, JTextArea.class, null).getText());
    }

    private static int countShowing()
    {
        int n = 0;
        for (Frame f : Frame.getFrames())
            if (f.isShowing())
                n++;
        return n;
    }
}
