/*
 * Builds the main window of the Simple RISC Debugger: menus, a toolbar, a message area and a
 * status bar, plus five view windows that each receive this object. Every menu item and button
 * feeds one Listener, which dispatches on the event source to the doXxx commands. Load and restart
 * go through loadFile, which resets the Debugger and assembles the current file. Run, step and
 * stop go through run, which starts a worker thread that calls the Debugger, reports the outcome
 * in the status bar and refreshes the views. The volatile running and restart flags are shared
 * between the event thread and that worker, and program output reaches the message area through
 * MyWriter.
 */
package risc.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import risc.CodeWriter;
import risc.debugger.Debugger;
import risc.emulator.Emulator;
import risc.emulator.SuperScalarPipeline;
import risc.syscall.Debug;
import risc.syscall.Dispatchee;
import risc.syscall.Dispatcher;
import risc.syscall.GarbageCollector;
import risc.syscall.InputOutput;
import risc.syscall.Miscellaneous;

public class StartGUI {


    /**
     * One listener instance serves every menu item and button; it tells them apart by the identity
     * of the event source.
     */
    private final Listener listener = new Listener();


    /*
     * widgets
     */


    private final JMenuItem miExit;
    private final JMenuItem miLoad;
    private final JMenuItem miRun;
    private final JMenuItem miRunWithoutBPs;
    private final JMenuItem miStepIn;
    private final JMenuItem miStepOver;
    private final JMenuItem miStepOut;
    private final JMenuItem miStop;
    private final JMenuItem miRestart;

    private final JMenuItem miShowAll;
    private final JMenuItem miHideAll;
    private final JMenuItem miToggleRegisters;
    private final JMenuItem miToggleMemory;
    private final JMenuItem miToggleCode;
    private final JMenuItem miToggleStack;
    private final JMenuItem miToggleTrace;

    private final JMenu mnFile;
    private final JMenu mnDebug;
    private final JMenu mnView;
    private final JButton btRun;
    private final JButton btStepIn;
    private final JButton btStepOver;
    private final JButton btStepOut;
    private final JButton btStop;

    private final JFileChooser fcLoad;
    /**
     * Receives both printMessage output and program output written through MyWriter; the user
     * cannot edit it.
     */
    private final JTextArea taMessages;

    private final JLabel statusbar;

    private final RegistersGUI registers;
    private final AsmCode asmCode;
    private final StackGUI stack;
    private final MemoryGUI memory;
    private final FunctionGUI functionStack;


    // window of apllication
    protected JFrame frame;


    /*
     * stuff
     */


    private final Debugger emu;
    /**
     * The program file that loadFile assembles; null until doLoad picks a file or the constructor
     * is given a filename.
     */
    private File asmFile;


    /*
     * key strokes
     */


    private final static KeyEvent ke = null;
    private final static KeyStroke ks = null;

    /**
     * ke is a null KeyEvent reference used only to reach KeyEvent's static VK_ constants; static
     * field access through a reference never dereferences it, so no exception is thrown.
     */
    public final static KeyStroke ksExit
        = KeyStroke.getKeyStroke(ke.VK_Q, InputEvent.CTRL_MASK);

    /**
     * Keystrokes left null get no accelerator, because init calls setAccelerator only for a
     * non-null keystroke; those items are still reachable by mnemonic and mouse.
     */
    public final static KeyStroke ksLoad = null;

    public final static KeyStroke ksRun = null;

    public final static KeyStroke ksRunWithoutBPs = null;

    public final static KeyStroke ksStepIn = null;

    public final static KeyStroke ksStepOver = null;

    public final static KeyStroke ksStepOut = null;

    public final static KeyStroke ksStop = null;

    public final static KeyStroke ksRestart = null;

    /**
     * Each view shortcut is Ctrl plus the same letter as that item's mnemonic, for example Ctrl+M
     * and mnemonic M for Show Memory.
     */
    public final static KeyStroke ksShowAll
        = KeyStroke.getKeyStroke(ke.VK_S, InputEvent.CTRL_MASK);

    public final static KeyStroke ksHideAll
        = KeyStroke.getKeyStroke(ke.VK_H, InputEvent.CTRL_MASK);

    public final static KeyStroke ksToggleRegisters
        = KeyStroke.getKeyStroke(ke.VK_R, InputEvent.CTRL_MASK);

    public final static KeyStroke ksToggleMemory
        = KeyStroke.getKeyStroke(ke.VK_M, InputEvent.CTRL_MASK);

    public final static KeyStroke ksToggleCode
        = KeyStroke.getKeyStroke(ke.VK_C, InputEvent.CTRL_MASK);

    public final static KeyStroke ksToggleStack
        = KeyStroke.getKeyStroke(ke.VK_K, InputEvent.CTRL_MASK);

    public final static KeyStroke ksToggleTrace
        = KeyStroke.getKeyStroke(ke.VK_T, InputEvent.CTRL_MASK);


    /*
     * the code writer
     */


    public CodeWriter writer = new CodeWriter();

    /*
     * register numbers
     */


    public int FP = 29;
    public int SP = 30;
    public int LNK = 31;


    /*
     * constructor
     */


    public StartGUI(int memorySize, boolean GCDEBUG, String filename) {
        // the menubar
        miExit          = new JMenuItem("Exit", ke.VK_X);
        // The int argument is the mnemonic key; listener and keystroke are attached later by init.
        miLoad          = new JMenuItem("Load Program...", ke.VK_L);
        miRun           = new JMenuItem("Run", ke.VK_R);
        miRunWithoutBPs = new JMenuItem("Run without breaks", ke.VK_W);
        miStepIn        = new JMenuItem("Step In", ke.VK_I);
        miStepOver      = new JMenuItem("Step Over", ke.VK_V);
        miStepOut       = new JMenuItem("Step Out", ke.VK_O);
        miStop          = new JMenuItem("Stop", ke.VK_S);
        miRestart       = new JMenuItem("Restart", ke.VK_T);

        miShowAll           = new JMenuItem("Show All", ke.VK_S);
        miHideAll           = new JMenuItem("Hide All", ke.VK_H);
        // A checkbox item flips its own checkmark on each click, but doToggle decides from the
        // view frame's visibility, so the checkmark is never read here.
        miToggleRegisters   = new_JCheckBoxMenuItem("Show Registers", ke.VK_R);
        miToggleMemory      = new_JCheckBoxMenuItem("Show Memory", ke.VK_M);
        miToggleCode        = new_JCheckBoxMenuItem("Show Code", ke.VK_C);
        miToggleStack       = new_JCheckBoxMenuItem("Show Stack", ke.VK_K);
        miToggleTrace       = new_JCheckBoxMenuItem("Show Trace", ke.VK_T);

        mnFile  = new_JMenu("File", ke.VK_F);
        mnDebug = new_JMenu("Debug", ke.VK_D);
        mnView  = new_JMenu("View", ke.VK_W);

        // The icon path is relative, so it is resolved against the process's working directory.
        miLoad.setIcon(new ImageIcon("images/open.gif"));
        // init attaches the shared listener and returns the same item, so it can be added to the
        // menu in one expression.
        mnFile.add(init(miExit, listener, ksExit));
        mnDebug.add(init(miLoad, listener, ksLoad));
        mnDebug.addSeparator();
        mnDebug.add(init(miRun, listener, ksRun));
        mnDebug.add(init(miRunWithoutBPs, listener, ksRunWithoutBPs));
        mnDebug.addSeparator();
        mnDebug.add(init(miStepIn, listener, ksStepIn));
        mnDebug.add(init(miStepOver, listener, ksStepOver));
        mnDebug.add(init(miStepOut, listener, ksStepOut));
        mnDebug.addSeparator();
        mnDebug.add(init(miStop, listener, ksStop));
        mnDebug.add(init(miRestart, listener, ksRestart));

        mnView.add(init(miShowAll, listener, ksShowAll));
        mnView.add(init(miHideAll, listener, ksHideAll));
        mnView.addSeparator();
        mnView.add(init(miToggleRegisters, listener, ksToggleRegisters));
        mnView.add(init(miToggleMemory, listener, ksToggleMemory));
        mnView.add(init(miToggleCode, listener, ksToggleCode));
        mnView.add(init(miToggleStack, listener, ksToggleStack));
        mnView.add(init(miToggleTrace, listener, ksToggleTrace));

        JMenuBar mb = new JMenuBar();
        mb.add(mnFile);
        mb.add(mnDebug);
        mb.add(mnView);

        // the toolbar
        btRun     = new_JButton("Run", ke.VK_R);
        btStepIn  = new_JButton("Step In", ke.VK_I);
        btStepOver = new_JButton("Step Over", ke.VK_V);
        btStepOut  = new_JButton("Step Out", ke.VK_O);
        btStop    = new_JButton("Stop", ke.VK_S);

        JPanel p_tb = new JPanel();
        // One row and zero columns puts all buttons side by side in equal-width cells with 5-pixel
        // gaps.
        p_tb.setLayout(new GridLayout(1, 0, 5, 5));
        p_tb.add(init(btRun, listener));
        p_tb.add(init(btStepIn, listener));
        p_tb.add(init(btStepOver, listener));
        p_tb.add(init(btStepOut, listener));
        p_tb.add(init(btStop, listener));

        // the file loader
        fcLoad = new JFileChooser(System.getProperty("user.dir"));
        // The dialog starts in the working directory, and AsmFileFilter limits which files it
        // lists.
        fcLoad.setFileFilter(new AsmFileFilter());

        // the messages
        taMessages = new JTextArea(24, 40);
        taMessages.setEditable(false);
        JScrollPane sp_taM = new JScrollPane(taMessages);

        // One constraints object is reused for all three rows; GridBagLayout copies it on each
        // add, so later changes to gridy and weighty affect only components added afterwards.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, 5, 5, 5);
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;

        frame = new JFrame("Simple RISC Debugger");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setJMenuBar(mb);
        frame.getContentPane().setLayout(new GridBagLayout());

        c.gridy = 0;
        c.weighty = 0;
        frame.getContentPane().add(p_tb, c);
        c.gridy = 1;
        // Only the message row has vertical weight, so it absorbs all extra height while the
        // toolbar and status bar keep their preferred heights.
        c.weighty = 1;
        frame.getContentPane().add(sp_taM, c);
        c.gridy = 2;
        c.weighty = 0;

        // status bar
        statusbar = new JLabel();
        frame.getContentPane().add(statusbar, c);
        statusbar.setText("Staring up ...");

        // get size of screen
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        int ww = screenSize.width;
        int wh = screenSize.height;
        // Example: a 1920 by 1080 screen gives a 960 by 360 window placed at the top-left corner.
        frame.setSize(ww / 2, wh / 3);
        frame.setLocation(0, 0);
        frame.setVisible(true);

        // One MyWriter is shared by the InputOutput handler and the GarbageCollector, so output
        // from both lands in the message area, while program input is read from standard input.
        MyWriter mw = new MyWriter();
        Dispatcher dispatcher = new Dispatcher(new Dispatchee[] {
            new InputOutput(new BufferedReader(new InputStreamReader(System.in)), new PrintWriter(mw)),
            new GarbageCollector(GCDEBUG, mw),
            new Debug(),
            new Miscellaneous()
        });

        emu = new Debugger(memorySize,
                                dispatcher,
                                new SuperScalarPipeline(2),
                                   false
        );

        // The views get this after emu is assigned, so getEmulator already returns the debugger
        // while they are being built.
        registers = new RegistersGUI(this);
        memory = new MemoryGUI(this);
        asmCode = new AsmCode(this);
        stack = new StackGUI(this);
        functionStack = new FunctionGUI(this);

        if (filename != null) {
            // loading a program was requested
            asmFile = new File(filename);
            // The file is loaded only after all five views exist, so the updateWindows call at the
            // end of loadFile refreshes every one of them.
            loadFile(false);
        }
    }


    /*
     * public interfaces
     */


    protected void updateWindows() {
        // The null checks let this run while the views are still being constructed, because a
        // field not yet assigned in the constructor is still null.
        if (registers != null)
            registers.updateData();
        if (asmCode != null)
            asmCode.update();
        if (stack != null)
            stack.update();
        if (memory != null)
            memory.updateData();
        if (functionStack != null)
            functionStack.updateData();
    }

    protected Debugger getEmulator() {
        return emu;
    }

    /**
     * Resets the emulator and assembles asmFile. With resume true (restart), breakpoints are only
     * disabled while assembling and enabled again afterwards, so they survive the reload. With
     * resume false (a new file), all breakpoints are removed. If the file is missing, only the
     * status bar reports it, and programSize keeps its old value. A run still going is stopped
     * instead, and the next run or step loads the program.
     */
    protected void loadFile(boolean resume) {
        if (running) {
            if (!resume) emu.removeBPs();
            restart = true;
            emu.stop();
            return;
        }
        statusbar.setText((resume ? "Reloading" : "Loading") + " " + asmFile.getName());
        emu.reset();

        // keep breakpoints disabled while reloading, otherwise remove them
        if (resume) {
            emu.enableBPs(false /* disabled*/);
        } else {
            emu.removeBPs();
        }

        try (FileReader in = new FileReader(asmFile)) {
            // load program
            programSize = emu.assemble(in);
            statusbar.setText("Ready");
        } catch (FileNotFoundException ex) {
            // file cannot be found
            statusbar.setText("File not found: " + asmFile.getName());
        } catch (IOException ex) {
            // only closing failed; the program is loaded
        }

        // enable breakpoints again?
        if (resume) {
            emu.enableBPs(true /* enabled*/);
        }

        // Cleared so the next run does not reload again; it is set again when a program exits or
        // when a load arrives during a run.
        restart = false;
        updateWindows();
    }

    protected void printMessage(String s) {
        taMessages.append(s + "\n");
        // Moving the caret to the end makes the scroll pane follow the newest line.
        taMessages.setCaretPosition(taMessages.getText().length());
    }

    protected void printMessage() {
        // Prints an empty line.
        printMessage("");
    }

    protected File getAsmFile() {
        return asmFile;
    }


    /*
     * private little helpers
     */


    private void printError(String msg) {
        // With a null parent the modal dialog is not tied to the main frame.
        JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }


    /*
     * the widget factory
     */


    private static JMenuItem new_JCheckBoxMenuItem(String label, int ke) {
        // Returned as JMenuItem so it fits the JMenuItem fields; the mnemonic underlines that
        // letter in the label.
        JMenuItem ret = new JCheckBoxMenuItem(label);
        ret.setMnemonic(ke);
        return ret;
    }

    private static JMenu new_JMenu(String label, int ke) {
        JMenu ret = new JMenu(label);
        ret.setMnemonic(ke);
        return ret;
    }

    private static JButton new_JButton(String label, int ke) {
        JButton ret = new JButton(label);
        ret.setMnemonic(ke);
        return ret;
    }

    /*
     * init a menu item
     */


    public static JMenuItem init(JMenuItem mi, ActionListener l, KeyStroke ks) {
        // The listener is added on every call, so calling init twice on one item would run each
        // command twice per click.
        mi.addActionListener(l);
        if (ks != null) mi.setAccelerator(ks);
        return mi;
    }

    public static JButton init(JButton bt, ActionListener l) {
        bt.addActionListener(l);
        return bt;
    }


    /*
     * implementations of commands
     */


    public void doExit() {
        System.exit(0);
    }

    public void doLoad() {
        int i = fcLoad.showOpenDialog(frame);
        if (i == JFileChooser.APPROVE_OPTION) {
            asmFile = fcLoad.getSelectedFile();
            loadFile(false);
        }
    }

    public void doRun() {
        // Each command maps to a one-letter mode that runMode turns into a Debugger call: b run, t
        // runThrough, i stepIn, v stepOver, o stepOut.
        run('b');
    }

    public void doRunWithoutBPs() {
        run('t');
    }

    public void doStepIn() {
        run('i');
    }

    public void doStepOver() {
        run('v');
    }

    public void doStepOut() {
        run('o');
    }

    public void doStop() {
        // When no worker is active, Stop does nothing.
        if (running) {
            emu.stop();
        }
    }

    public void doRestart() {
        // Reloads with breakpoints kept; during a run loadFile only stops the run and marks
        // restart.
        loadFile(true);
    }

    public void doShowAll() {
        doShow(registers.frame);
        doShow(memory.frame);
        doShow(asmCode.frame);
        doShow(stack.frame);
        doShow(functionStack.frame);
    }

    public void doHideAll() {
        doHide(registers.frame);
        doHide(memory.frame);
        doHide(asmCode.frame);
        doHide(stack.frame);
        doHide(functionStack.frame);
    }

    public void doToggleRegisters() {
        doToggle(registers.frame);
    }

    public void doToggleMemory() {
        doToggle(memory.frame);
    }

    public void doToggleCode() {
        doToggle(asmCode.frame);
    }

    public void doToggleStack() {
        doToggle(stack.frame);
    }

    public void doToggleTrace() {
        doToggle(functionStack.frame);
    }

    public void doToggle(JFrame f) {
        // Visibility alone decides the direction: a visible frame is hidden, any other frame is
        // shown.
        if (f.isVisible()) {
            doHide(f);
        } else {
            doShow(f);
        }
    }

    public void doShow(JFrame f) {
        // setState(NORMAL) first restores a minimized view, so showing it brings the window back
        // rather than leaving it iconified.
        f.setState(Frame.NORMAL);
        f.setVisible(true);
    }

    public void doHide(JFrame f) {
        f.setVisible(false);
    }


    /*
     * action listener for menu items and buttons
     */


    private class Listener implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            Object src = ae.getSource();

            // Each test runs independently rather than as else-if; the sources are distinct
            // objects, so at most one matches, and a menu item and toolbar button for the same
            // command call the same method.
            if (src == miExit) doExit();
            if (src == miLoad) doLoad();
            if (src == miRun) doRun();
            if (src == miRunWithoutBPs) doRunWithoutBPs();
            if (src == miStepIn) doStepIn();
            if (src == miStepOver) doStepOver();
            if (src == miStepOut) doStepOut();
            if (src == miStop) doStop();
            if (src == miRestart) doRestart();

            if (src == miShowAll) doShowAll();
            if (src == miHideAll) doHideAll();
            if (src == miToggleRegisters) doToggleRegisters();
            if (src == miToggleMemory) doToggleMemory();
            if (src == miToggleCode) doToggleCode();
            if (src == miToggleStack) doToggleStack();
            if (src == miToggleTrace) doToggleTrace();

            if (src == btRun) doRun();
            if (src == btStepIn) doStepIn();
            if (src == btStepOver) doStepOver();
            if (src == btStepOut) doStepOut();
            if (src == btStop) doStop();
        }
    }


    /*
     * running the emulator from here is a bit tricky: the emulator implements
     * the runXXX methods, which should be run on a separate thread. to get
     * information about the state of the emulator, we check for errors and
     * update the AsmCode windows
     */

    private int programSize;
    /**
     * Read on the event thread and written by the worker, hence volatile; true from the moment run
     * claims it until the worker finishes reporting.
     */
    private volatile boolean running = false;
    /**
     * Set when a program exits or when a load comes in during a run; the next run reloads first,
     * and loadFile clears it.
     */
    private volatile boolean restart = false;


    public int getProgramSize() {
        // The value from the last successful assemble; 0 before any program is loaded.
        return programSize;
    }

    /**
     * Runs on the event thread from menu items and buttons. The running flag keeps a second click
     * from starting another emulator thread while one is active. A pending restart (set after the
     * program exited, or by a load during a run) reloads the program first, so Run after
     * termination starts again from a fresh load.
     */
    private synchronized void run(final char mode) {
        // doRestart runs on the event thread before any worker starts, so the fresh load finishes
        // before emulation begins; if a worker is still running, loadFile only stops it and leaves
        // restart set.
        if (restart) doRestart();


        if (! running) {
            // The flag is claimed inside this synchronized method before the thread starts, so a
            // second call cannot pass the check until the worker clears it.
            running = true;

            Thread t = new Thread() {
                public void run() {
                    runAndReport(mode);
                }
            };

            t.start();
        }
    }

    private void runAndReport(char mode) {
        // This runs on the worker thread, and the status bar and views are updated from here.
        statusbar.setText("running");

        String msg = "stopped";

        try {

            runMode(mode);

            // A normal return or a stop-type outcome reports stopped; only Exit and the error
            // types change the message.
            msg = "stopped";
        } catch (Emulator.Interrupt ex) {
            msg = "stopped";
        } catch (Emulator.Break ex) {
            msg = "stopped";
        } catch (Emulator.Exit ex) {
            int i = ex.code;
            // Example: exit code 0 shows terminated successfully, code 3 shows terminated with
            // exit code 3.
            msg = "terminated " + (i == 0 ? "successfully" : "with exit code " + i);
            // Marks the program for reloading, so the next Run or step starts again from a fresh
            // load instead of the exited state.
            restart = true;
        } catch (Emulator.Error ex) {
            msg = "error: " + ex.getMessage();
        } catch (Emulator.Exception ex) {
            msg = "error: " + ex.toString();
        }

        statusbar.setText(msg);
        updateWindows();
        // Cleared last, after the views are refreshed, so a new run cannot begin before this
        // report is complete.
        running = false;
    }

    private void runMode(char mode) throws Emulator.Exception {
        try {
            switch (mode) {
                case 'b': emu.run();        return;
                // runThrough leaves the switch with break instead of return; both paths end the
                // same way, through the finally block.
                case 't': emu.runThrough(); break;
                case 'i': emu.stepIn();     return;
                case 'v': emu.stepOver();   return;
                case 'o': emu.stepOut();    return;

                default:
                    // Unqualified Error here is java.lang.Error, an unchecked throwable outside
                    // the Emulator types; the do methods pass only the five known modes.
                    throw new Error("Unknown run mode: " + mode);
            }
        } finally {
            // debug syscall 15 after every run
            emu.syscall_nofail(15, 0, 0);
        }
    }

    /**
     * Adapts the message area to a java.io.Writer so a PrintWriter and the garbage collector can
     * print into it; nothing is buffered here, so close and flush have nothing to do.
     */
    private class MyWriter extends Writer {

            @Override
            public void write(char[] chars, int s, int l) {
                // Only the slice starting at s with length l is appended, and the caret moves to
                // the end so the view scrolls with the output.
                taMessages.append(new String(chars, s, l));
                taMessages.setCaretPosition(taMessages.getText().length());
            }

            @Override
            public void close() {

            }

            @Override
            public void flush() {

            }
    }
}
