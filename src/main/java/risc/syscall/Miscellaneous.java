/*
 * Reports the emulator's memory size (call 13) and ends the program (call 19).
 */
package risc.syscall;

import risc.emulator.Emulator;

public class Miscellaneous extends AbstractHandler implements Dispatchee
{

	public int[] getHandledSysCalls()
	{
		return new int[]{
			13, // Speichergroesse
			19  // exit
		};
	}
	
	@Override
	public int handle(int number, int value, int argument, Emulator emulator)
		throws Emulator.Exception
	{
		switch (number)
		{
		case 13:  // Ergebnis: Speichergroesse
			return emulator.getMemorySize();
		case 19:  // Programmende mit Rueckgabewert
			// This call never returns; the exit value travels in the thrown Emulator.Exit.
			throw new Emulator.Exit(value);
		default:
			return super.handle(number, value, argument, emulator);
		}
	}
	
}
