/*
 * Serves the system calls of a running program: number is the call, value the register R.a and
 * argument the register R.b of the SYSCALL instruction; the result goes back into R.a.
 */
package risc.emulator;

public interface SysCallHandler
{

	public int handle(int number, int value, int argument, Emulator emulator)
		throws Emulator.Exception;

}
