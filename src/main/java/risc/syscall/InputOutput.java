/*
 * Console system calls over one reader and one writer. Calls 1 to 5 read a character or a whole
 * line parsed as a number, calls 6 to 10 and 17 print, and call 15 flushes. Output stays buffered,
 * so every read flushes it first, making prompts visible before input blocks. The output calls
 * return value unchanged.
 */
package risc.syscall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

import risc.StringHelper;
import risc.emulator.Emulator;

public class InputOutput extends AbstractHandler implements Dispatchee
{

	private final BufferedReader reader;
	private final PrintWriter    writer;

	public InputOutput()
	{
		this(System.in, System.out);
	}

	public InputOutput(InputStream in, OutputStream out)
	{
		this(new InputStreamReader(in),
		     new OutputStreamWriter(out));
	}

	public InputOutput(Reader in, Writer out)
	{
		if (in == null)
		{
			throw new IllegalArgumentException("null reader");
		}
		if (out == null)
		{
			throw new IllegalArgumentException("null writer");
		}
		// Existing buffered or print wrappers are reused, and anything else is wrapped once. The
		// writer has no autoflush, so output waits for call 15, a read or flush().
		this.reader = in instanceof BufferedReader ? (BufferedReader)in : new BufferedReader(in);
		this.writer = out instanceof PrintWriter   ? (PrintWriter)out    : new PrintWriter(out);
	}

	public void flush()
	{
		writer.flush();
	}

	public int[] getHandledSysCalls()
	{
		return new int[]{
			1, 2, 3, 4, 5,      // Eingabe
			6, 7, 8, 9, 10, 17, // Ausgabe
			15                  // flush
		};
	}

	@Override
	public int handle(int number, int value, int argument, Emulator emulator)
		throws Emulator.Exception
	{
		try
		{
			switch (number)
			{
			case 1:  // Zeichen lesen
				writer.flush();
				// Returns -1 at end of input.
				return reader.read();
			case 2: // Zahl lesen
				writer.flush();
				// The whole line must be the number. Otherwise Integer.parseInt throws
				// NumberFormatException, which is not caught here. Calls 2 and 4 both parse base
				// 10.
				return Integer.parseInt(reader.readLine());
			case 3: // Binaerzahl lesen
				writer.flush();
				return Integer.parseInt(reader.readLine(), 2);
			case 4: // Dezimalzahl lesen
				writer.flush();
				return Integer.parseInt(reader.readLine(), 10);
			case 5: // Hexadezimalzahl lesen
				writer.flush();
				return Integer.parseInt(reader.readLine(), 16);

			case 6: // Zeichen ausgeben
				// Only the low 16 bits of value become the character.
				writer.print((char)value);
				return value;
			case 7: // Zahl ausgeben
				// argument is passed unchanged to StringHelper together with the value; calls 8 to
				// 10 do the same.
				writer.print(StringHelper.toIntString(value, argument));
				return value;
			case 8: // Binaerzahl ausgeben
				writer.print(StringHelper.toBinString(value, argument));
				return value;
			case 9: // Dezimalzahl ausgeben
				writer.print(StringHelper.toDecString(value, argument));
				return value;
			case 10: // Hexadezimalzahl ausgeben
				writer.print(StringHelper.toHexString(value, argument));
				return value;

			case 15: // flush
				writer.flush();
				return value;

			case 17: // Zeilenumbruch
				writer.println();
				return value;

			default:
				return super.handle(number, value, argument, emulator);
			}
		} catch (IOException ex)
		{
			// I/O failures surface as an Emulator.Error that keeps the cause.
			throw new Emulator.Error("IO error", ex);
		}
	}

}
