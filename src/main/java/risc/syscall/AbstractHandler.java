/*
 * Default system-call handler. Any number that reaches it without being handled by a subclass
 * fails with an Emulator.Error naming that number.
 */
package risc.syscall;

import risc.emulator.Emulator;
import risc.emulator.SysCallHandler;

public abstract class AbstractHandler implements SysCallHandler
{

public int handle(int number, int value, int argument, Emulator emulator)
	throws Emulator.Exception
{
	throw new Emulator.Error("unknown system call: " + number);
}

}
