/*
 * Routes each system call to the Dispatchee that registered its number, building the routing once
 * in the constructor from each handler's number list. Dense numbering gets a table indexed
 * directly by call number. Otherwise the numbers are kept sorted, with a parallel handler array
 * found by binary search. A Dispatcher is itself a Dispatchee, so it can be nested inside another
 * one.
 */
package risc.syscall;

import java.util.Arrays;

import risc.emulator.Emulator;

public class Dispatcher extends AbstractHandler implements Dispatchee
{

	private final int[] syscalls; // sortierte Kommandonummern, null bei direkter Indizierung

	private final Dispatchee[] handlers;

	public Dispatcher(Dispatchee[] handlers)
	{
		int[][] cmds = new int[handlers.length][];

		int len = 0;
		// Both start at 0, so minNum stays 0 unless some number is negative.
		int minNum = 0;
		int maxNum = 0;
		for (int i = 0; i < handlers.length; i++)
		{
			cmds[i] = handlers[i].getHandledSysCalls();
			len += cmds[i].length;
			for (int j = 0; j < cmds[i].length; j++)
			{
				minNum = Math.min(minNum, cmds[i][j]);
				maxNum = Math.max(maxNum, cmds[i][j]);
			}
		}

		// Direct indexing needs no negative numbers and a largest number of at most twice the
		// count. For example, 18 numbers with largest 19 pass (19 <= 36) and get a table of 20
		// slots.
		if (minNum == 0 && maxNum <= 2 * len)
		{
			syscalls = null;
			this.handlers = new Dispatchee[maxNum + 1];
			for (int i = 0; i < cmds.length; i++)
			{
				for (int j = 0; j < cmds[i].length; j++)
				{
					int num = cmds[i][j];
					if (this.handlers[num] != null)
					{
						throw new Error("multiple occurrences of " + num);
					}
					this.handlers[num] = handlers[i];
				}
			}
		}
		else
		{
			syscalls = new int[len];
			this.handlers = new Dispatchee[len];
			for (int i = 0; i < cmds.length; i++)
			{
				for (int j = 0; j < cmds[i].length; j++)
				{
					// Fills the array from the end while len counts down to 0. The order does not
					// matter because the array is sorted next.
					syscalls[--len] = cmds[i][j];
				}
			}

			Arrays.sort(syscalls);

			for (int i = 0; i < cmds.length; i++)
			{
				for (int j = 0; j < cmds[i].length; j++)
				{
					// Binary search returns the same index for the same key every time. A repeated
					// number therefore finds its slot already taken and is rejected.
					int num = Arrays.binarySearch(syscalls, cmds[i][j]);
					if (this.handlers[num] != null)
					{
						throw new Error("multiple occurrences of " + cmds[i][j]);
					}
					this.handlers[num] = handlers[i];
				}
			}
		}
	}

	public Dispatchee lookup(int num)
	{
		if (syscalls == null)
		{	// direkte Indizierung ueber die Kommandonummer
			// A number outside the table yields null, the same as an unregistered one.
			return 0 <= num && num < handlers.length ? handlers[num] : null;
		}
		int i = Arrays.binarySearch(syscalls, num);
		return i >= 0 ? handlers[i] : null;
	}

	public int[] getHandledSysCalls()
	{
		int[] numbers;
		int count;

		if (syscalls == null)
		{
			numbers = new int[handlers.length];
			count = 0;
			for (int i = 0; i < handlers.length; i++)
			{
				if (handlers[i] != null)
				{
					numbers[count++] = i;
				}
			}
		}
		else
		{
			numbers = syscalls;
			count = syscalls.length;
		}

		// Returns a copy, so callers cannot alter the sorted table. In direct mode the numbers
		// come out ascending by index.
		int[] result = new int[count];
		System.arraycopy(numbers, 0, result, 0, count);

		return result;
	}

	@Override
	public int handle(int number, int value, int argument, Emulator emulator)
		throws Emulator.Exception
	{
		Dispatchee handler = lookup(number);
		if (handler != null)
		{
			return handler.handle(number, value, argument, emulator);
		}
		else
		{
			return super.handle(number, value, argument, emulator);
		}
	}

}
