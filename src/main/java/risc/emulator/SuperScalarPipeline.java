/*
 * Counts the clock cycles of a machine that issues up to width instructions a cycle, in order. An
 * instruction goes into the cycle of the one before it unless that cycle is full, it reads a
 * register that an instruction of that cycle writes, or the one before it was a branch, BSR, RET
 * or SYSCALL.
 */
package risc.emulator;

import risc.RISC;

public class SuperScalarPipeline
{

	private final int width;
	private long cycles;
	/**
	 * Instructions in the current cycle, and the registers they write, one bit each.
	 */
	private int issued;
	private int written;
	/**
	 * The last instruction was a branch, BSR, RET or SYSCALL.
	 */
	private boolean jumped;

	public SuperScalarPipeline(int width)
	{
		this.width = width;
	}

	public void reset()
	{
		cycles = 0;
		issued = 0;
		written = 0;
		jumped = false;
	}

	public long getCycles()
	{
		return cycles;
	}

	/**
	 * Counts one executed instruction.
	 */
	public void issue(int ir)
	{
		int op = RISC.Helper.op(ir);
		int a = 1 << RISC.Helper.ra(ir);
		int b = 1 << RISC.Helper.rb(ir);
		int c = 1 << RISC.Helper.rc(ir);

		// ADDI to ASHI and LDW read R.b and write R.a
		int reads = b;
		int writes = a;
		if (op <= RISC.ASH)
		{
			reads = b | c;
		}
		else if (op == RISC.STW)
		{
			reads = a | b;
			writes = 0;
		}
		else if (op == RISC.POP)
		{
			writes = a | b;
		}
		else if (op == RISC.PSH)
		{
			reads = a | b;
			writes = b;
		}
		else if (op >= RISC.BEQ && op <= RISC.BR)
		{
			reads = op == RISC.BR ? 0 : a;
			writes = 0;
		}
		else if (op == RISC.BSR)
		{
			reads = 0;
			writes = 1 << 31;
		}
		else if (op == RISC.RET)
		{
			reads = c;
			writes = 0;
		}
		else if (op == RISC.SYSCALL)
		{
			reads = a | b;
		}

		if (issued == 0 || issued >= width || (reads & written) != 0 || jumped)
		{
			cycles++;
			issued = 0;
			written = 0;
		}
		issued++;
		written |= writes;
		jumped = op >= RISC.BEQ;
	}

}
