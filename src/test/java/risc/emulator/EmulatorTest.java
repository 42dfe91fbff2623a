/*
 * Assembles small programs into a 1024-byte machine with a two-wide pipeline and the input/output,
 * collector, debug and miscellaneous system calls. Each program then runs until an exception ends
 * it, and the test checks the exit code, registers, memory, PC and printed text. Runs end either
 * through system call 19, which exits with its first register as the code, or through an error
 * that must surface as Emulator.Error. Input comes from a string, and all printed text collects in
 * one writer that each test reads back. A last test checks the number formatting helpers directly.
 */
package risc.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import risc.StringHelper;
import risc.debugger.Debugger;
import risc.syscall.Debug;
import risc.syscall.Dispatchee;
import risc.syscall.Dispatcher;
import risc.syscall.GarbageCollector;
import risc.syscall.InputOutput;
import risc.syscall.Miscellaneous;

/**
 * Programs run on the machine with the system calls that StartGUI gives it.
 */
public class EmulatorTest
{
	/**
	 * JUnit creates a new test object for each test method, so this writer starts empty in every
	 * test. Both the input/output calls and the collector write into it.
	 */
	private final StringWriter out = new StringWriter();

	private Debugger load(String input, boolean verbose, String... lines)
	{
		Dispatcher dispatcher = new Dispatcher(new Dispatchee[] {
			new InputOutput(new BufferedReader(new StringReader(input)), new PrintWriter(out)),
			new GarbageCollector(false, out),
			new Debug(),
			new Miscellaneous()
		});
		// Memory is 1024 bytes, so 1024 is the first invalid address, and system call 13 returns
		// 1024 in the tests below.
		Debugger emu = new Debugger(1024, dispatcher, new SuperScalarPipeline(2), verbose);
		// The machine is reset before the lines are joined with newlines and assembled from
		// address 0.
		emu.reset();
		emu.assemble(new StringReader(String.join("\n", lines)));
		return emu;
	}

	/**
	 * Runs the program to its end as StartGUI does, and returns what ended it.
	 */
	private Emulator.Exception run(Debugger emu)
	{
		// runThrough is expected to end only by throwing, so returning normally fails the test.
		try
		{
			emu.runThrough();
			fail("the run did not end");
		}
		catch (Emulator.Exception ex)
		{
			return ex;
		}
		finally
		{
			// System call 15 is issued in finally, so it runs whether the run ended in an exit, an
			// error or a failed assertion.
			emu.syscall_nofail(15, 0, 0);
		}
		// Not reached in practice: fail throws first, and otherwise the catch has already
		// returned.
		return null;
	}

	private int exitCode(Debugger emu)
	{
		// The cast makes a test fail with ClassCastException when the run ended in an error
		// instead of an exit.
		return ((Emulator.Exit) run(emu)).code;
	}

	private static void assertRegisters(Debugger emu, int first, int... expected)
	{
		for (int i = 0; i < expected.length; i++)
		{
			// The message names the register, e.g. R5 for first = 3 and i = 2.
			assertEquals("R" + (first + i), expected[i], emu.getRx(first + i));
		}
	}

	@Test
	public void computesEveryArithmeticInstruction()
	{
		Debugger emu = load("", false,
			"ADDI R1, R0, 7", "ADDI R2, R0, -2",
			"ADD R3, R1, R2", "SUB R4, R1, R2", "MUL R5, R1, R2", "DIV R6, R1, R2", "MOD R7, R1, R2",
			"CMP R8, R2, R1", "AND R9, R1, R2", "OR R10, R2, R1", "LSH R11, R1, R1", "ASH R12, R2, R2",
			"SUBI R13, R1, 10", "MULI R14, R2, 3", "DIVI R15, R1, -2", "MODI R16, R2, 7",
			"CMPI R17, R1, 7", "CMPI R18, R1, 6", "ANDI R19, R2, 0xF", "ORI R20, R0, 5",
			"LSHI R21, R2, -28", "ASHI R22, R2, -1", "LSHI R23, R1, 2",
			"SYSCALL R0, R0, 19");
		assertEquals(0, exitCode(emu));
		// With R1 = 7 and R2 = -2, DIV gives -3 and MOD gives 1, so division truncates toward zero
		// and the remainder takes the dividend's sign; MODI of -2 by 7 likewise gives -2. CMP
		// gives -1, 0 or 1. LSH of 7 by 7 is 896, and negative counts shift right. LSHI of -2 by
		// -28 is 15, filling with zeros, while ASH of -2 by -2 and ASHI by -1 both give -1,
		// keeping the sign.
		assertRegisters(emu, 3, 5, 9, -14, -3, 1, -1, 6, -1, 896, -1, -3, -6, -3, -2, 0, 1, 14, 5, 15, -1, 28);
	}

	@Test
	public void branchesOnEachCondition()
	{
		// Each counter register counts how often its branch was not taken for R1 = -1, 0, 1.
		Debugger emu = load("", false,
			"        ADDI R1, R0, -1",
			"next:   BEQ R1, 2", "ADDI R2, R2, 1",
			"        BNE R1, 2", "ADDI R3, R3, 1",
			"        BLT R1, 2", "ADDI R4, R4, 1",
			"        BGE R1, 2", "ADDI R5, R5, 1",
			"        BLE R1, 2", "ADDI R6, R6, 1",
			"        BGT R1, 2", "ADDI R7, R7, 1",
			"        ADDI R1, R1, 1",
			"        CMPI R8, R1, 2",
			"        BLT R8, next",
			"        SYSCALL R0, R0, 19");
		// R1 takes -1, 0 and 1, and CMPI keeps R8 at -1 until R1 reaches 2, so BLT loops three
		// times. An offset of 2 skips only the counting ADDI after each branch.
		assertEquals(0, exitCode(emu));
		// The counts are the not-taken cases among the three values: BEQ twice (-1, 1), BNE once
		// (0), BLT twice (0, 1), BGE once (-1), BLE once (1), BGT twice (-1, 0).
		assertRegisters(emu, 2, 2, 1, 2, 1, 1, 2);
	}

	@Test
	public void callsASubroutineThatUsesTheStack()
	{
		Debugger emu = load("", false,
			"        SYSCALL R30, R0, 13",
			"        ADDI R1, R0, 5",
			"        BSR square",
			"        SYSCALL R2, R0, 19",
			"square: PSH R31, R30, 4",
			"        PSH R1, R30, 4",
			"        STW R1, R30, -4",
			"        LDW R3, R30, -4",
			"        MUL R2, R3, R1",
			"        POP R1, R30, 4",
			"        POP R31, R30, 4",
			"        RET R31");
		// The exit code is R2 = 5 * 5, computed by square.
		assertEquals(25, exitCode(emu));
		// The two POPs undo the two PSHs, so R30 is back at the stack top.
		assertEquals(1024, emu.getRx(30));
		// BSR at address 8 left the following address, 12, in R31, and RET jumped there.
		assertEquals(12, emu.getRx(31));
		// PSH lowers R30 by 4 before storing, so R31 went to 1020 and R1 to 1016. POP leaves those
		// words in memory.
		assertEquals(12, emu.getWordAt(1020));
		assertEquals(5, emu.getWordAt(1016));
		assertEquals(12, emu.getPC());
	}

	@Test
	public void readsAndPrintsNumbersInEachFormat()
	{
		Debugger emu = load("12\n101\n-7\nff\nx", false,
			"SYSCALL R1, R0, 2", "SYSCALL R2, R0, 3", "SYSCALL R3, R0, 4", "SYSCALL R4, R0, 5",
			"SYSCALL R5, R0, 1",
			"ADDI R9, R0, 4", "SYSCALL R1, R9, 7",
			"ADDI R9, R0, 8", "SYSCALL R2, R9, 8",
			"ADDI R9, R0, 3", "SYSCALL R3, R9, 9",
			"ADDI R9, R0, 4", "SYSCALL R4, R9, 10",
			"SYSCALL R5, R0, 6", "SYSCALL R0, R0, 17",
			"SYSCALL R0, R0, 19");
		assertEquals(0, exitCode(emu));
		// Widths come from R9. 12 is space-padded to 4. 101, read as binary (5), is printed in 8
		// digits. -7 keeps its sign before 3 zero-padded digits. ff (255) becomes 4 hex digits,
		// and x is read and written as a character. Carriage returns are removed so the check
		// holds for either line ending.
		assertEquals("  12" + "00000101" + "-007" + "00FF" + "x\n", out.toString().replace("\r", ""));
	}

	@Test
	public void allocatesZeroedBlocksAndCollectsUnreachableOnes()
	{
		Debugger emu = load("", false,
			"SYSCALL R30, R0, 13",
			"ADDI R1, R0, 512",         // a heap of 4 words at 512
			"ADDI R2, R0, 30", "LSHI R2, R2, 27", "ORI R2, R2, 4",
			"SYSCALL R1, R2, 11",
			"ADDI R1, R0, 0",
			"ADDI R3, R0, 8",
			"SYSCALL R4, R3, 12",       // block A
			"ADDI R5, R0, -1", "STW R5, R4, 0",
			"SYSCALL R6, R3, 12",       // block B fills the heap
			"ADDI R4, R0, 0",           // A is unreachable now
			"SYSCALL R7, R3, 12",
			"LDW R8, R7, 0",
			"SYSCALL R0, R0, 19");
		// System call 11 receives 512 in R1 and R2 = (30 << 27) | 4, which holds 30 in its top
		// five bits and 4 in its low bits. Each call 12 returns a block for the 8 bytes in R3. R1
		// is cleared because it still held 512, the address block A receives.
		assertEquals(0, exitCode(emu));
		// B comes at 520 because A took 512. The third allocation gets 512 again once A, no longer
		// in R4, has been collected. R8 = 0 shows the reused block was cleared, although -1 had
		// been stored in it.
		assertRegisters(emu, 6, 520, 512, 0);
	}

	@Test
	public void writesRegisterLineAndDump()
	{
		Debugger emu = load("", false,
			"ADDI R5, R0, 42", "SYSCALL R5, R0, 16", "SYSCALL R0, R0, 18", "SYSCALL R0, R0, 19");
		assertEquals(0, exitCode(emu));
		String text = out.toString();
		// System call 16 writes one register line without a newline, so the dump from call 18
		// starts right after it with Code:.
		assertTrue(text, text.startsWith("R5  = 0x0000002A =          42Code:\n"));
		assertTrue(text, text.contains("M[0x00000004] = 0x88A00010 = SYSCALL R5, R0, 16\n"));
		// While call 18 at address 8 runs, PC shows 8 and IR shows the word of that same
		// instruction.
		assertTrue(text, text.contains("PC  = 0x00000008 =           8          IR  = 0x88000012 = SYSCALL R0, R0, 18\n"));
		// Registers are printed in two columns, pairing Rn with Rn+16, here R5 with R21.
		assertTrue(text, text.contains("R5  = 0x0000002A =          42          R21 = 0x00000000 =           0\n"));
	}

	@Test
	public void faultsEndInAnErrorWithPCOnTheFaultingInstruction()
	{
		// Each row holds the expected message, the expected PC, the input and then the program.
		// Address 2 lies inside memory but is not a multiple of 4. BR 256 moves 256 words, so PC
		// reaches 1024 and fetching there fails. Running past the last instruction meets a zero
		// word. Reading abc as a number reports the parse error's own message.
		String[][] cases = {
			{ "invalid address: 0x00000002", "4", "", "ADDI R1, R0, 2", "LDW R2, R1, 0" },
			{ "invalid address: 0x00000400", "0", "", "STW R0, R0, 1024" },
			{ "invalid address: 0x00000400", "1024", "", "BR 256" },
			{ "division by zero", "4", "", "ADDI R1, R0, 1", "MOD R1, R1, R0" },
			{ "illegal instruction: 0x00000000", "4", "", "ADDI R1, R0, 1" },
			{ "unknown system call: 99", "0", "", "SYSCALL R0, R0, 99" },
			{ "For input string: \"abc\"", "0", "abc\n", "SYSCALL R1, R0, 2" },
		};
		for (String[] c : cases)
		{
			// The program lines start at index 3 of each row.
			String[] program = java.util.Arrays.copyOfRange(c, 3, c.length);
			Debugger emu = load(c[2], false, program);
			Emulator.Exception ex = run(emu);
			assertTrue(c[0], ex instanceof Emulator.Error);
			assertEquals(c[0], ex.getMessage());
			// PC stays on the instruction that raised the error, except for BR, where it already
			// holds the invalid target.
			assertEquals(c[0], Integer.parseInt(c[1]), emu.getPC());
		}
	}

	@Test
	public void verboseExitReportsInstructionsAndCyclesOfTheTwoWidePipeline()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The verbose count goes to standard error, which is captured here and restored in finally
		// for later tests.
		System.setErr(new PrintStream(log, true));
		try
		{
			Debugger emu = load("", true,
				"ADDI R1, R0, 1",       // cycle 1
				"ADDI R2, R0, 2",       // cycle 1
				"ADD R3, R1, R2",       // cycle 2: cycle 1 is full
				"ADD R4, R3, R3",       // cycle 3: reads R3 of cycle 2
				"ADDI R5, R0, 0",       // cycle 3
				"BEQ R5, 1",            // cycle 4
				"ADDI R6, R0, 0",       // cycle 5: after a branch
				"SYSCALL R0, R0, 19");  // cycle 5
			assertEquals(0, exitCode(emu));
		}
		finally
		{
			System.setErr(err);
		}
		// trim drops the line ending printed after the count.
		assertEquals("8 instructions, 5 cycles", log.toString().trim());
	}

	@Test
	public void formatsNumbersWithPaddingAndSign()
	{
		// toIntString pads with spaces to the width and never cuts a longer number.
		assertEquals("   -42", StringHelper.toIntString(-42, 6));
		assertEquals("-42", StringHelper.toIntString(-42, 0));
		assertEquals("123456", StringHelper.toIntString(123456, 3));
		// Widths are minimums: -2 still prints all 8 hex digits, and -1 prints all 32 bits.
		assertEquals("FFFFFFFE", StringHelper.toHexString(-2, 4));
		assertEquals("001F", StringHelper.toHexString(31, 4));
		assertEquals("00101", StringHelper.toBinString(5, 5));
		assertEquals("11111111111111111111111111111111", StringHelper.toBinString(-1, 0));
		// toDecString pads with zeros after the sign, and Integer.MIN_VALUE comes out whole, with
		// or without a width.
		assertEquals("-0042", StringHelper.toDecString(-42, 4));
		assertEquals("-2147483648", StringHelper.toDecString(Integer.MIN_VALUE, 0));
		assertEquals("-2147483648", StringHelper.toDecString(Integer.MIN_VALUE));
	}
}
