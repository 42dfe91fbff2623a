/*
 * Debugging system calls that print one register (16) or a dump of recent code, all registers and
 * the stack (18). Text is not written directly; each character is sent as emulator system call 6,
 * followed by call 15. InputOutput handles these numbers as character output and flush. The value
 * passed in is returned unchanged.
 */
package risc.syscall;

import risc.CodeWriter;
import risc.RISC;
import risc.StringHelper;
import risc.emulator.Emulator;

public class Debug extends AbstractHandler implements Dispatchee
{

	public String
	toRegisterName(int code)
	{
		// A trailing space pads one-digit numbers, so "R5 " is as wide as "R15".
		return "R" + code + (code < 10 ? " " : "");
	}

	/**
	 * dec
	 */
	private String toIntString(int num)
	{
		return StringHelper.toIntString(num, 11);
	}

	/**
	 * hex
	 */
	private String toHexString(int num)
	{
		return "0x" + StringHelper.toHexString(num, 8);
	}

	/**
	 * dump: Gespeicherten Programmcode, Registerinhalte
	 *  und ggf. den Inhalt des Keller-Segments des RISC-Prozessors
	 *   aus dem Arbeitsspeicher
	 */
	public String
	dump(Emulator emulator)
	{
		CodeWriter cw = new CodeWriter();
		StringBuffer text = new StringBuffer();
		
		// Clearing the low two bits aligns the PC to its word. A negative PC stays negative and
		// skips the code listing.
		int pc = emulator.getPC() & 0xFFFFFFFC;

		// code segment
		if (pc >= 0 && pc < emulator.getMemorySize())
		{
			text.append("Code:\n");
			// Lists up to nine words, from 32 bytes before the PC through the PC itself. For PC
			// 0x10 the start clamps to 0, giving five words.
			for (int i = Math.max(0, pc-32); i <= pc; i = i+4)
			{
				text.append("M[").append(toHexString(i)).append("] = ");
				int loc = emulator.getWordAt(i);
				text.append(toHexString(loc)).append(" = ");
				cw.appendInstruction(text, loc);
				text.append("\n");
			}
			text.append("\n");
		}

		// PC and registers
		// registers are sorted by evenness 
		//   to create two columns
		text.append("Registers:\n");

		text.append("PC ").append(" = ");
		text.append(toHexString(emulator.getPC())).append(" = ");
		text.append(toIntString(emulator.getPC()));
		text.append("          ");

		text.append("IR ").append(" = ");
		text.append(toHexString(emulator.getIR())).append(" = ");
		cw.appendInstruction(text, emulator.getIR());
		text.append("\n");
		
		for (int i = 0; i < 32; i++)
		{
			// Index i maps to R0, R16, R1, R17 and so on, so the left column holds R0 to R15 and
			// the right column R16 to R31.
			int reg = 16 * (i % 2) + i / 2;
			text.append(toRegisterName(reg)).append(" = ");
			int val = emulator.getRx(reg);
			text.append(toHexString(val)).append(" = ");
			text.append(toIntString(val));
			text.append(i % 2 == 0 ? "          " : "\n");
		}
		text.append("\n");
		
		// stack segment
		int sp = emulator.getRx(30);
		sp &= 0xFFFFFFFC;
		if (sp >= 0 && sp < emulator.getMemorySize())
		{
			text.append("Stack:\n");
			for (int i = sp; i < emulator.getMemorySize(); i += 4)
			{
				text.append("M[").append(toHexString(i)).append("] = ");
				int val = emulator.getWordAt(i);
				
				text.append(toHexString(val)).append(" = ");
				text.append(toIntString(val)).append("\n");
			}
		  	text.append("\n");
		} 
		
		return text.toString();
	}

	public int[] getHandledSysCalls()
	{
		return new int[]{
			16, // register value
			18  // dump
		};
	}

	@Override
	public int handle(int number, int value, int argument, Emulator emulator)
		throws Emulator.Exception
	{
		switch (number)
		{
		case 16: // Ausgabe des Registers ra und seines Werts
			// Names the register in the ra field of the current instruction, then prints its value
			// through calls 10 and 7 with arguments 8 and 11.
			write(emulator, toRegisterName(RISC.Helper.ra(emulator.getIR())));
			write(emulator, " = 0x");
			emulator.syscall(10, value, 8);
			write(emulator, " = ");
			emulator.syscall(7, value, 11);
			// An empty string only triggers the flush.
			write(emulator, "");
			return value;

		case 18: // Ausgabe von Code, Registern und Keller
			write(emulator, dump(emulator));
			return value;

		default:
			return super.handle(number, value, argument, emulator);
		}
	}
	
	private void write(Emulator emulator, String str)
		throws Emulator.Exception
	{
		for (int i = 0; i < str.length(); i++)
		{
			emulator.syscall(6, str.charAt(i), 0);
		}
		
		// flush
		emulator.syscall(15, 0, 0);
	}

}
