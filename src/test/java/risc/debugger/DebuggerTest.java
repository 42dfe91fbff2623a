/*
 * Tests the Assembler and CodeWriter round trip, the per-line error reporting, and each run mode
 * of the Debugger. The runs use a small subroutine program and a Dispatcher of four system-call
 * groups whose output is captured in a StringWriter. Every test loads its program through load(),
 * which resets the machine before assembling. A Break, Exit or Interrupt ends a run by throwing,
 * so end() catches the exception and hands it back for checking.
 */
package risc.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import risc.CodeWriter;
import risc.emulator.Emulator;
import risc.emulator.SuperScalarPipeline;
import risc.syscall.Debug;
import risc.syscall.Dispatchee;
import risc.syscall.Dispatcher;
import risc.syscall.GarbageCollector;
import risc.syscall.InputOutput;
import risc.syscall.Miscellaneous;

public class DebuggerTest
{
	/**
	 * Prints 2 * R1 for R1 = 3, 2, 1 through a subroutine.
	 */
	private static final String PROGRAM = String.join("\n",
		"; doubles and prints",
		"        ADDI R1, R0, 3",
		"loop:   BSR double      ; 4",
		"        SYSCALL R2, R0, 7",
		"        SYSCALL R0, R0, 17",
		"        SUBI R1, R1, 1",
		"        BGT R1, loop",
		"        SYSCALL R0, R0, 19",
		"",
		"double:",
		"        ADD R2, R1, R1  ; 28",
		"        RET R31");

	/**
	 * The label double follows seven instructions; blank and label-only lines take no word, so it
	 * sits at 7 * 4 = 28.
	 */
	private static final int DOUBLE = 28;

	private final StringWriter out = new StringWriter();

	/**
	 * The machine has 1024 bytes (256 words) and a pipeline of width 2; verbose is false, so an
	 * Exit prints no counts.
	 */
	private final Debugger emu = new Debugger(1024, new Dispatcher(new Dispatchee[] {
			new InputOutput(new StringReader(""), new PrintWriter(out, true)),
			new GarbageCollector(),
			new Debug(),
			new Miscellaneous()
		}), new SuperScalarPipeline(2), false);

	private int load(String source)
	{
		// Resetting first zeroes memory, PC and the call list, so no words or calls from an
		// earlier program remain.
		emu.reset();
		return emu.assemble(new StringReader(source));
	}

	/**
	 * Redirects System.err to capture the Assembler's "line N:" reports, and restores it in
	 * finally even if load throws. "\r" is stripped so the expected text matches where println
	 * ends lines with "\r\n".
	 */
	private String stderrOf(String source)
	{
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try
		{
			load(source);
		}
		finally
		{
			System.setErr(err);
		}
		return log.toString().replace("\r", "");
	}

	private interface Mode
	{
		void run() throws Emulator.Exception;
	}

	private Emulator.Exception end(Mode mode)
	{
		try
		{
			mode.run();
		}
		catch (Emulator.Exception ex)
		{
			return ex;
		}
		// A mode that returns normally did not end the run; the return after fail exists only to
		// satisfy the compiler.
		fail("the run did not end");
		return null;
	}

	private String output()
	{
		// Issues system call 15, ignoring any exception, before reading out; the text is
		// cumulative across calls.
		emu.syscall_nofail(15, 0, 0);
		return out.toString().replace("\r", "");
	}

	@Test
	public void assemblesToWhatCodeWriterWrites()
	{
		// Nine instructions at 4 bytes each give 36.
		assertEquals(36, load(PROGRAM));
		// BSR at 4 reaches double at 28 as (28 - 4) / 4 = 6; BGT at 20 reaches loop at 4 as (4 -
		// 20) / 4 = -4.
		String[] expected = {
			"ADDI R1, R0, 3", "BSR 6", "SYSCALL R2, R0, 7", "SYSCALL R0, R0, 17", "SUBI R1, R1, 1",
			"BGT R1, -4", "SYSCALL R0, R0, 19", "ADD R2, R1, R1", "RET R31" };
		CodeWriter writer = new CodeWriter();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < expected.length; i++)
		{
			assertEquals(expected[i], writer.getInstructionString(emu.getWordAt(4 * i)));
			text.append(expected[i]).append('\n');
		}
		assertEquals("loop", emu.getLabel(4));
		assertEquals("double", emu.getLabel(DOUBLE));

		// CodeWriter's text assembles back to the same words
		int[] words = new int[expected.length];
		for (int i = 0; i < words.length; i++)
		{
			words[i] = emu.getWordAt(4 * i);
		}
		// Branch operands are now plain numbers, which number() takes unchanged as word
		// displacements.
		load(text.toString());
		for (int i = 0; i < words.length; i++)
		{
			assertEquals(expected[i], words[i], emu.getWordAt(4 * i));
		}

		// any case, hex, signs, a label as an immediate; an undefined opcode
		load("addi r1, r0, 0x1F\nx: ORI R2, R3, -0x10\nadd: subi R4, R5, x\nBR add");
		// Hex 0x1F gives 31.
		assertEquals("ADDI R1, R0, 31", writer.getInstructionString(emu.getWordAt(0)));
		// The sign is applied after parsing, so -0x10 gives -16.
		assertEquals("ORI R2, R3, -16", writer.getInstructionString(emu.getWordAt(4)));
		// Outside a branch, label x stands for its byte address, 4.
		assertEquals("SUBI R4, R5, 4", writer.getInstructionString(emu.getWordAt(8)));
		// "add:" is read as a label at 8 before any mnemonic lookup, so BR at 12 gives (8 - 12) /
		// 4 = -1. The word 0xFC000001 has opcode 63, which has no form.
		assertEquals("BR -1", writer.getInstructionString(emu.getWordAt(12)));
		assertEquals("??? 0xFC000001", writer.getInstructionString(0xFC000001));
	}

	@Test
	public void reportsFaultyLinesAndAssemblesTheRest()
	{
		String log = stderrOf(String.join("\n",
			"ADDI R1, R0, 1",
			"FOO R1, R0, 1",
			"ADD R1, R0",
			"ADDI R1, R0, 32768",
			"BEQ R1, nowhere",
			"ADD R1, R32, R0",
			"ADDI R1, R0, 1x",
			"a: ADDI R2, R0, 2",
			"a: ADDI R3, R0, 3",
			"ADDI R4, R0, -32768"));
		assertEquals(String.join("\n",
			"line 2: unknown mnemonic: FOO",
			"line 3: wrong operands: ADD R1, R0",
			"line 4: number out of 16-bit range: 32768",
			"line 5: undefined label: nowhere",
			"line 6: not a register: R32",
			"line 7: not a number: 1x",
			"line 9: repeated label: a",
			""), log);
		for (int i = 1; i < 7; i++)
		{
			assertEquals(0, emu.getWordAt(4 * i));
		}
		assertEquals(0, emu.getWordAt(32));
		assertEquals("ADDI R2, R0, 2", new CodeWriter().getInstructionString(emu.getWordAt(28)));
		assertEquals("ADDI R4, R0, -32768", new CodeWriter().getInstructionString(emu.getWordAt(36)));
		assertEquals("a", emu.getLabel(28));
	}

	@Test
	public void runStopsAtBreakpointsUntilTheyAreDisabledOrRemoved()
	{
		load(PROGRAM);
		emu.toggleBP(DOUBLE);
		// The first run stops at DOUBLE on the first call. The second run starts at DOUBLE, whose
		// breakpoint is skipped on a run's first instruction, and stops there on the next call.
		assertTrue(end(emu::run) instanceof Emulator.Break);
		assertEquals(DOUBLE, emu.getPC());
		assertTrue(end(emu::run) instanceof Emulator.Break);
		assertEquals(DOUBLE, emu.getPC());
		assertEquals("6\n", output());

		emu.enableBPs(false);
		assertTrue(end(emu::run) instanceof Emulator.Exit);
		// out has kept the first "6\n", so the text covers all three values.
		assertEquals("6\n4\n2\n", output());

		load(PROGRAM);
		emu.enableBPs(true);
		emu.removeBPs();
		// With breakpoints enabled but removed, the run goes on to the exit call.
		assertTrue(end(emu::run) instanceof Emulator.Exit);
	}

	@Test
	public void runThroughIgnoresBreakpoints()
	{
		load(PROGRAM);
		emu.toggleBP(DOUBLE);
		assertTrue(end(emu::runThrough) instanceof Emulator.Exit);
		assertEquals("6\n4\n2\n", output());
	}

	@Test
	public void stepInExecutesOneInstruction() throws Exception
	{
		load(PROGRAM);
		emu.toggleBP(4);
		// A depth of Integer.MAX_VALUE ends go after one instruction, and the breakpoint at 4 is
		// not checked because no instruction has run yet.
		emu.stepIn();
		assertEquals(4, emu.getPC());
		assertEquals(3, emu.getRx(1));
		// This executes the BSR, which records a call to 28 returning to 8.
		emu.stepIn();
		assertEquals(DOUBLE, emu.getPC());
		assertEquals(1, emu.getCalls().size());
		assertEquals(DOUBLE, emu.getCalls().get(0).address);
		assertEquals(8, emu.getCalls().get(0).returnAddress);
	}

	@Test
	public void stepOverRunsACallToItsEnd() throws Exception
	{
		load(PROGRAM);
		emu.stepIn();
		// At the BSR the depth is 0, so go runs through ADD and RET. RET's target, 8, matches the
		// call's return address and empties the list.
		emu.stepOver();
		assertEquals(8, emu.getPC());
		assertEquals(6, emu.getRx(2));
		assertTrue(emu.getCalls().isEmpty());
	}

	@Test
	public void stepOutReturnsToTheCaller() throws Exception
	{
		load(PROGRAM);
		emu.stepIn();
		emu.stepIn();
		// One call is active, so the depth is 0 and the run ends once RET pops that call.
		emu.stepOut();
		assertEquals(8, emu.getPC());
		assertTrue(emu.getCalls().isEmpty());

		// with no call active, like run()
		emu.toggleBP(20);
		// With no call active the depth is -1, so the run goes from 8 through the system calls and
		// SUBI until the breakpoint at BGT, address 20.
		assertTrue(end(emu::stepOut) instanceof Emulator.Break);
		assertEquals(20, emu.getPC());
	}

	@Test
	public void returnEndsTheCallsAboveTheOneItReturnsFrom() throws Exception
	{
		load(String.join("\n",
			"        BSR outer",
			"        SYSCALL R0, R0, 19",
			"outer:  ADDI R5, R31, 0",
			"        BSR inner",
			"inner:  ADDI R6, R0, 100",
			"        RET R6",
			"        RET R5"));
		emu.stepIn();
		emu.stepIn();
		emu.stepIn();
		// BSR at 0 calls outer at 8, and BSR at 12 calls inner at 16, so the innermost call is the
		// one to 16.
		assertEquals(2, emu.getCalls().size());
		assertEquals(16, emu.getCalls().get(0).address);
		emu.stepIn();
		emu.stepIn();
		// a return to no active call's address leaves the calls
		assertEquals(100, emu.getPC());
		assertEquals(2, emu.getCalls().size());

		load(String.join("\n",
			"        BSR outer",
			"        SYSCALL R0, R0, 19",
			"outer:  ADDI R5, R31, 0",
			"        BSR inner",
			"inner:  RET R5"));
		emu.stepIn();
		emu.stepIn();
		emu.stepIn();
		emu.stepIn();
		// R5 holds 4, the outer call's return address. That call is at index 1, so both calls are
		// cleared by subList(0, 2).
		assertEquals(4, emu.getPC());
		assertTrue(emu.getCalls().isEmpty());
	}

	@Test
	public void stopFromAnotherThreadInterruptsARun() throws Exception
	{
		load("loop: ADDI R1, R1, 1\nBR loop");
		Emulator.Exception[] result = new Emulator.Exception[1];
		Thread thread = new Thread(() -> result[0] = end(emu::run));
		thread.start();
		// Waits until the loop has run at least once, so that stop() lands during the run, where
		// go checks the volatile flag before each instruction.
		while (emu.getRx(1) == 0)
		{
			Thread.sleep(1);
		}
		emu.stop();
		// The ten-second limit keeps a run that never stops from hanging the test; result[0] then
		// stays null and the assertion fails.
		thread.join(10000);
		assertTrue(result[0] instanceof Emulator.Interrupt);
	}
}
