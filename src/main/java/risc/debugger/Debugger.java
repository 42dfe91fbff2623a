/*
 * The emulator as the debugger's windows drive it: assembles a program and keeps its labels, its
 * breakpoints and its active calls, and runs it in the modes of the Debug menu. Every mode checks
 * before each instruction for a stop() from another thread and, where breakpoints count, for an
 * enabled breakpoint at PC, except on the first instruction of the run.
 */
package risc.debugger;

import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import risc.Assembler;
import risc.RISC;
import risc.emulator.Emulator;
import risc.emulator.SuperScalarPipeline;
import risc.emulator.SysCallHandler;

public class Debugger extends Emulator
{

	/**
	 * An active call: the called address and the address it returns to.
	 */
	public static class Call
	{
		public final int address;
		public final int returnAddress;

		private Call(int address, int returnAddress)
		{
			this.address = address;
			this.returnAddress = returnAddress;
		}
	}

	private final Map<Integer, String> labels = new HashMap<Integer, String>();
	private final Set<Integer> breakpoints = ConcurrentHashMap.newKeySet();
	private boolean breakpointsEnabled = true;
	/**
	 * Innermost first.
	 */
	private final LinkedList<Call> calls = new LinkedList<Call>();
	private volatile boolean stopped;

	public Debugger(int memorySize, SysCallHandler handler, SuperScalarPipeline pipeline, boolean verbose)
	{
		super(memorySize, handler, pipeline, verbose);
	}

	@Override
	public void reset()
	{
		super.reset();
		calls.clear();
	}

	/**
	 * Assembles a program to address 0 and returns its size in bytes.
	 */
	public int assemble(Reader in)
	{
		Assembler assembler = new Assembler();
		int[] code = assembler.assemble(in);
		for (int i = 0; i < code.length; i++)
		{
			setWordAt(4 * i, code[i]);
		}

		labels.clear();
		for (Map.Entry<String, Integer> label : assembler.getLabels().entrySet())
		{
			labels.putIfAbsent(label.getValue(), label.getKey());
		}
		return 4 * code.length;
	}

	/**
	 * The first label of an address, or null.
	 */
	public String getLabel(int address)
	{
		return labels.get(address);
	}

	/**
	 * The active calls, innermost first.
	 */
	public List<Call> getCalls()
	{
		return calls;
	}

	public boolean isBP(int address)
	{
		return breakpoints.contains(address);
	}

	public void toggleBP(int address)
	{
		if (!breakpoints.remove(address))
		{
			breakpoints.add(address);
		}
	}

	public void enableBPs(boolean enabled)
	{
		breakpointsEnabled = enabled;
	}

	public void removeBPs()
	{
		breakpoints.clear();
	}

	public void stop()
	{
		stopped = true;
	}

	/**
	 * Until a breakpoint, stop, exit or error.
	 */
	public void run()
		throws Emulator.Exception
	{
		go(true, -1);
	}

	/**
	 * Like run(), ignoring breakpoints.
	 */
	public void runThrough()
		throws Emulator.Exception
	{
		go(false, -1);
	}

	public void stepIn()
		throws Emulator.Exception
	{
		go(true, Integer.MAX_VALUE);
	}

	/**
	 * One instruction, and where it was a BSR, on until that call has returned.
	 */
	public void stepOver()
		throws Emulator.Exception
	{
		go(true, calls.size());
	}

	/**
	 * On until the current call has returned; with no call active, like run().
	 */
	public void stepOut()
		throws Emulator.Exception
	{
		go(true, calls.size() - 1);
	}

	/**
	 * Executes instructions while more than depth calls are active, at least one.
	 */
	private void go(boolean breaks, int depth)
		throws Emulator.Exception
	{
		stopped = false;
		boolean first = true;
		do
		{
			if (stopped)
			{
				throw new Interrupt();
			}
			if (breaks && !first && breakpointsEnabled && breakpoints.contains(getPC()))
			{
				throw new Break();
			}
			first = false;

			int pc = getPC();
			step();
			int op = RISC.Helper.op(getIR());
			if (op == RISC.BSR)
			{
				calls.addFirst(new Call(getPC(), pc + 4));
			}
			else if (op == RISC.RET)
			{
				for (int i = 0; i < calls.size(); i++)
				{
					if (calls.get(i).returnAddress == getPC())
					{
						calls.subList(0, i + 1).clear();
						break;
					}
				}
			}
		}
		while (calls.size() > depth);
	}

}
