/*
 * Assembles source in the form CodeWriter writes, one instruction a line from address 0. "name:"
 * labels the next instruction; a label stands for a branch's word displacement or for any other
 * immediate's byte address. ";" starts a comment. A faulty line is reported on System.err as
 * "line N: message", keeps word 0, and assembling goes on.
 */
package risc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Assembler
{

	private static final Pattern LABEL = Pattern.compile("\\s*([A-Za-z_]\\w*)\\s*:");
	private static final Pattern NAME = Pattern.compile("[A-Za-z_]\\w*");
	private static final Pattern NUMBER = Pattern.compile("([+-]?)(?:0[xX]([0-9A-Fa-f]+)|([0-9]+))");
	private static final Pattern REGISTER = Pattern.compile("[Rr]([0-9]|[12][0-9]|3[01])");

	/**
	 * One source line: its number, the address of its word, its instruction text (empty for a
	 * label or blank line) and an error found in the first pass.
	 */
	private static final class Line
	{
		final int number;
		final int address;
		final String text;
		final String error;

		Line(int number, int address, String text, String error)
		{
			this.number = number;
			this.address = address;
			this.text = text;
			this.error = error;
		}
	}

	private final Map<String, Integer> labels = new LinkedHashMap<String, Integer>();

	/**
	 * The labels of the last assembly with their byte addresses, in the order of the source.
	 */
	public Map<String, Integer> getLabels()
	{
		return labels;
	}

	/**
	 * Returns the program's words.
	 */
	public int[] assemble(Reader in)
	{
		labels.clear();
		List<Line> lines = new ArrayList<Line>();
		int words = 0;
		BufferedReader reader = new BufferedReader(in);
		try
		{
			String text;
			while ((text = reader.readLine()) != null)
			{
				int comment = text.indexOf(';');
				if (comment >= 0)
				{
					text = text.substring(0, comment);
				}
				String error = null;
				Matcher label;
				while ((label = LABEL.matcher(text)).lookingAt())
				{
					if (labels.containsKey(label.group(1)))
					{
						error = "repeated label: " + label.group(1);
					}
					else
					{
						labels.put(label.group(1), 4 * words);
					}
					text = text.substring(label.end());
				}
				text = text.trim();
				lines.add(new Line(lines.size() + 1, 4 * words, text, error));
				if (!text.isEmpty())
				{
					words++;
				}
			}
		}
		catch (IOException ex)
		{
			report(lines.size() + 1, ex.toString());
		}

		int[] code = new int[words];
		for (Line line : lines)
		{
			try
			{
				if (line.error != null)
				{
					throw new IllegalArgumentException(line.error);
				}
				if (!line.text.isEmpty())
				{
					code[line.address / 4] = encode(line.text, line.address);
				}
			}
			catch (IllegalArgumentException ex)
			{
				report(line.number, ex.getMessage());
			}
		}
		return code;
	}

	private static void report(int number, String message)
	{
		System.err.println("line " + number + ": " + message);
	}

	private int encode(String text, int address)
	{
		String[] parts = text.split("\\s+", 2);
		int op = RISC.mnemonic.length - 1;
		while (op > 0 && !RISC.mnemonic[op].equalsIgnoreCase(parts[0]))
		{
			op--;
		}
		if (op == 0)
		{
			throw new IllegalArgumentException("unknown mnemonic: " + parts[0]);
		}

		String[] args = parts.length < 2 ? new String[0] : parts[1].split(",", -1);
		for (int i = 0; i < args.length; i++)
		{
			args[i] = args[i].trim();
		}
		int form = RISC.form(op);
		int count = form == RISC.F_REGISTER || form == RISC.F_IMMEDIATE ? 3 : form == RISC.F_BRANCH ? 2 : 1;
		if (args.length != count)
		{
			throw new IllegalArgumentException("wrong operands: " + text);
		}

		switch (form)
		{
		case RISC.F_REGISTER:
			return word(op, register(args[0]), register(args[1]), register(args[2]));
		case RISC.F_IMMEDIATE:
			return word(op, register(args[0]), register(args[1]), number(args[2], address, false));
		case RISC.F_BRANCH:
			return word(op, register(args[0]), 0, number(args[1], address, true));
		case RISC.F_JUMP:
			return word(op, 0, 0, number(args[0], address, true));
		default:
			return word(op, 0, 0, register(args[0]));
		}
	}

	private static int word(int op, int a, int b, int c)
	{
		return op << 26 | a << 21 | b << 16 | c & 0xFFFF;
	}

	private static int register(String arg)
	{
		if (!REGISTER.matcher(arg).matches())
		{
			throw new IllegalArgumentException("not a register: " + arg);
		}
		return Integer.parseInt(arg.substring(1));
	}

	/**
	 * A number, or a label: for a branch its word displacement from address, else its address.
	 */
	private int number(String arg, int address, boolean branch)
	{
		long value;
		Matcher number = NUMBER.matcher(arg);
		if (labels.containsKey(arg))
		{
			value = labels.get(arg);
			if (branch)
			{
				value = (value - address) / 4;
			}
		}
		else if (number.matches())
		{
			try
			{
				value = number.group(2) != null ? Long.parseLong(number.group(2), 16) : Long.parseLong(number.group(3));
			}
			catch (NumberFormatException ex)
			{
				value = Long.MAX_VALUE;
			}
			if (number.group(1).equals("-"))
			{
				value = -value;
			}
		}
		else if (NAME.matcher(arg).matches())
		{
			throw new IllegalArgumentException("undefined label: " + arg);
		}
		else
		{
			throw new IllegalArgumentException("not a number: " + arg);
		}

		if (value < Short.MIN_VALUE || value > Short.MAX_VALUE)
		{
			throw new IllegalArgumentException("number out of 16-bit range: " + arg);
		}
		return (int) value;
	}

}
