/*
 * A system-call handler that can also list the call numbers it serves.
 */
package risc.syscall;

import risc.emulator.SysCallHandler;

public interface Dispatchee extends SysCallHandler
{

	public int[] getHandledSysCalls();

}
