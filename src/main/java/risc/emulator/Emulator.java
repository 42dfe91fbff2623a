/*
 * The machine: 32 registers, PC, IR and memorySize bytes of memory read and written as 32-bit
 * words. step() fetches the word at PC into IR and executes it while PC still holds its address,
 * then moves PC on; a fault leaves PC on the faulting instruction and throws Emulator.Error.
 * System calls go to the SysCallHandler given to the constructor.
 */
package risc.emulator;

import java.util.Arrays;

import risc.RISC;
import risc.StringHelper;

public class Emulator
{

	/**
	 * Anything that ends a run of the machine.
	 */
	public static class Exception extends java.lang.Exception
	{
		public Exception(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	/**
	 * A fault of the program, or of a system call.
	 */
	public static class Error extends Exception
	{
		public Error(String message)
		{
			super(message, null);
		}

		public Error(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	/**
	 * The program ended with system call 19.
	 */
	public static class Exit extends Exception
	{
		public final int code;

		public Exit(int code)
		{
			super("exit " + code, null);
			this.code = code;
		}
	}

	/**
	 * The run was stopped from another thread.
	 */
	public static class Interrupt extends Exception
	{
		public Interrupt()
		{
			super("interrupted", null);
		}
	}

	/**
	 * The run reached a breakpoint.
	 */
	public static class Break extends Exception
	{
		public Break()
		{
			super("breakpoint", null);
		}
	}

	private final int memorySize;
	private final int[] memory;
	private final int[] register = new int[32];
	private int pc;
	private int ir;
	private long instructions;

	private final SysCallHandler handler;
	private final SuperScalarPipeline pipeline;
	private final boolean verbose;

	public Emulator(int memorySize, SysCallHandler handler, SuperScalarPipeline pipeline, boolean verbose)
	{
		this.memorySize = memorySize;
		this.memory = new int[memorySize / 4];
		this.handler = handler;
		this.pipeline = pipeline;
		this.verbose = verbose;
	}

	/**
	 * Registers, PC, IR, memory and counts to 0.
	 */
	public void reset()
	{
		Arrays.fill(register, 0);
		Arrays.fill(memory, 0);
		pc = 0;
		ir = 0;
		instructions = 0;
		pipeline.reset();
	}

	public int getPC()
	{
		return pc;
	}

	public int getIR()
	{
		return ir;
	}

	public int getRx(int reg)
	{
		return register[reg];
	}

	public int getMemorySize()
	{
		return memorySize;
	}

	public int getWordAt(int address)
	{
		return memory[address / 4];
	}

	public void setWordAt(int address, int value)
	{
		memory[address / 4] = value;
	}

	/**
	 * Hands a system call to the handler; a RuntimeException of the handler becomes an Error.
	 */
	public int syscall(int number, int value, int argument)
		throws Exception
	{
		try
		{
			return handler.handle(number, value, argument, this);
		}
		catch (RuntimeException ex)
		{
			throw new Error(ex.getMessage(), ex);
		}
	}

	/**
	 * A system call whose Emulator.Exception is ignored.
	 */
	public void syscall_nofail(int number, int value, int argument)
	{
		try
		{
			syscall(number, value, argument);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Executes the instruction at PC.
	 */
	protected void step()
		throws Exception
	{
		ir = getWordAt(address(pc));
		int next;
		try
		{
			next = execute(ir);
		}
		catch (Exit ex)
		{
			count(ir);
			if (verbose)
			{
				System.err.println(instructions + " instructions, " + pipeline.getCycles() + " cycles");
			}
			throw ex;
		}
		count(ir);
		pc = next;
	}

	private void count(int ir)
	{
		instructions++;
		pipeline.issue(ir);
	}

	/**
	 * Returns the address of the next instruction.
	 */
	private int execute(int ir)
		throws Exception
	{
		int op = RISC.Helper.op(ir);
		int a = RISC.Helper.ra(ir);
		int b = RISC.Helper.rb(ir);
		int c = RISC.Helper.c(ir);
		int address;

		if (op >= RISC.ADD && op <= RISC.ASH)
		{
			register[a] = compute(op, register[b], register[RISC.Helper.rc(ir)]);
			return pc + 4;
		}
		if (op >= RISC.ADDI && op <= RISC.ASHI)
		{
			register[a] = compute(op - RISC.ADDI + RISC.ADD, register[b], c);
			return pc + 4;
		}
		switch (op)
		{
		case RISC.LDW:
			register[a] = getWordAt(address(register[b] + c));
			return pc + 4;
		case RISC.STW:
			setWordAt(address(register[b] + c), register[a]);
			return pc + 4;
		case RISC.POP:
			register[a] = getWordAt(address(register[b]));
			register[b] += c;
			return pc + 4;
		case RISC.PSH:
			address = address(register[b] - c);
			register[b] = address;
			setWordAt(address, register[a]);
			return pc + 4;
		case RISC.BEQ:
			return register[a] == 0 ? pc + 4 * c : pc + 4;
		case RISC.BNE:
			return register[a] != 0 ? pc + 4 * c : pc + 4;
		case RISC.BLT:
			return register[a] < 0 ? pc + 4 * c : pc + 4;
		case RISC.BGE:
			return register[a] >= 0 ? pc + 4 * c : pc + 4;
		case RISC.BLE:
			return register[a] <= 0 ? pc + 4 * c : pc + 4;
		case RISC.BGT:
			return register[a] > 0 ? pc + 4 * c : pc + 4;
		case RISC.BR:
			return pc + 4 * c;
		case RISC.BSR:
			register[31] = pc + 4;
			return pc + 4 * c;
		case RISC.RET:
			return register[RISC.Helper.rc(ir)];
		case RISC.SYSCALL:
			register[a] = syscall(c, register[a], register[b]);
			return pc + 4;
		default:
			throw new Error("illegal instruction: 0x" + StringHelper.toHexString(ir, 8));
		}
	}

	/**
	 * R.b op y for the register and immediate forms, op being ADD to ASH.
	 */
	private static int compute(int op, int x, int y)
		throws Error
	{
		switch (op)
		{
		case RISC.ADD:
			return x + y;
		case RISC.SUB:
			return x - y;
		case RISC.MUL:
			return x * y;
		case RISC.DIV:
			return x / divisor(y);
		case RISC.MOD:
			return x % divisor(y);
		case RISC.CMP:
			return x < y ? -1 : x == y ? 0 : 1;
		case RISC.AND:
			return x & y;
		case RISC.OR:
			return x | y;
		case RISC.LSH:
			return y >= 0 ? x << y : x >>> -y;
		default:
			return y >= 0 ? x << y : x >> -y;
		}
	}

	private static int divisor(int y)
		throws Error
	{
		if (y == 0)
		{
			throw new Error("division by zero");
		}
		return y;
	}

	/**
	 * A word address in memory, else an Error naming it.
	 */
	private int address(int address)
		throws Error
	{
		if (address < 0 || address % 4 != 0 || address / 4 >= memory.length)
		{
			throw new Error("invalid address: " + RISC.Helper.getAddressString(address));
		}
		return address;
	}

}
