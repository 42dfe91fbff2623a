/*
 * Manages a heap area of emulator memory with first-fit allocation and mark-and-sweep collection.
 * Call 11 sets the area and the stack-pointer register and resets all bookkeeping. Before call 11
 * the free map is empty, so every call 12 allocation fails. Allocation searches free blocks first,
 * merging adjacent ones on the way. Only when nothing fits does it collect garbage and search once
 * more. Allocated and free blocks sit in two address-ordered maps that map each Cell to itself,
 * and one reused probe Cell looks blocks up by address.
 */
package risc.syscall;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.BitSet;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

import risc.RISC;
import risc.emulator.Emulator;

public class GarbageCollector extends AbstractHandler implements Dispatchee
{

	/**
	 * Bezug auf Speicherblock fester Groesse
	 */
	private static final class Cell implements Comparable <Cell>
	{
		public int address;
		public int size;
		public boolean live;

		private Cell(int address, int size, boolean live)
		{
			this.address = address;
			this.size = size;
			this.live = live;
		}

		public int compareTo(Cell other)
		{
			// Cells are ordered and compared by start address only, so the probe finds a block
			// whatever its size.
			return address - other.address;
		}

		@Override
		public boolean equals(Object obj)
		{
			Cell other = (Cell) obj;
			return address == other.address;
		}
	}

	private final boolean verbose;
	private final PrintWriter writer;
	/**
	 * Holds allocated blocks. During a collection, the live flag of each Cell serves as its mark
	 * bit.
	 */
	private final SortedMap<Cell, Cell> live;
	private final SortedMap<Cell, Cell> dead;
	private final Stack<Cell> stack;
	private final Cell key;

	// Anfangsadresse und Groesse des Heaps
	private int hp_address;
	private int hp_size;
	/**
	 * Register number of the stack pointer; 0 means there is none.
	 */
	private int sp;

	public GarbageCollector()
	{
		this(false);
	}

	public GarbageCollector(boolean verbose)
	{
		this(verbose, System.err);
	}

	public GarbageCollector(boolean verbose, OutputStream out)
	{
		this(verbose, out != null ? new OutputStreamWriter(out) : null);
	}

	public GarbageCollector(boolean verbose, Writer out)
	{
		// Verbose output needs somewhere to print.
		if (verbose && out == null)
		{
			throw new IllegalArgumentException("null writer");
		}
		if (out != null && !(out instanceof PrintWriter))
		{
			// Wraps the writer with autoflush, so every println of the verbose log is flushed.
			out = new PrintWriter(out, true);
		}

		this.verbose = verbose;
		this.writer  = (PrintWriter) out;

		live = new TreeMap<Cell, Cell>();
		dead = new TreeMap<Cell, Cell>();
		stack = new Stack<Cell>();
		key = new Cell(0, 0, false);

		hp_address = 0;
		hp_size    = 0;
		sp         = 0;
	}

	public int getHeapAddress()
	{
		return hp_address;
	}

	public int getHeapSize()
	{
		return hp_size;
	}

	/**
	 * Ausmass belegten Speichers
	 */
	public int getHeapUsage()
	{
		int result = 0;
		// Counts every allocated block, reachable or not, because unreachable blocks are removed
		// only by a collection.
		for (Cell cell : live.keySet())
		{
			result += cell.size;
		}
		return result;
	}

	/**
	 * Liefert Nutzungsgrad des Speichers
	 */
	public BitSet getHeapUsageMap()
	{
		BitSet result = new BitSet(hp_size / 4);
		for (Cell cell : live.keySet())
		{
			// One bit per heap word. With the heap at 0x100, a cell at 0x108 of 8 bytes sets bits
			// 2 and 3.
			int from = (cell.address - hp_address) / 4;
			int ctr = cell.size / 4;
			for (int i = 0; i < ctr; i++)
			{
				result.set(from + i);
			}
		}

		return result;
	}

	public int[] getHandledSysCalls()
	{
		return new int[]{
			11, // init
			12  // alloc
		};
	}

	@Override
	public int handle(int number, int value, int argument, Emulator emulator)
		throws Emulator.Exception
	{
		switch (number)
		{
		case 11:  // Konfiguriere Pool
			// value is the heap start. The low 25 bits of argument give the size in words and the
			// top 5 bits the stack-pointer register. For example, (30 << 27) | 256 means 1024
			// bytes with register 30.
			init(value, 4 * (argument & 0x01FFFFFF), argument >>> 27, emulator);
			return value;
		case 12:  // Block holen
			// argument is the requested size in bytes, and the address of the new block is the
			// result.
			return alloc(argument, emulator);
		default:
			return super.handle(number, value, argument, emulator);
		}
	}

	/**
	 * Es wird der zu beobachtende Abschnitt im Hauptspeicher fuer den Heap als Area bekannt gemacht;
	 *  wird als Groesse 0 uebergeben, so reicht der Heap bis zum Speicherende
	 */
	private void init(int address, int size, int stackPointer, Emulator emulator)
		throws Emulator.Error
	{
		if (address < 0 || address >= emulator.getMemorySize())
		{
			throw error("out of bounds heap start: " + RISC.Helper.getAddressString(address));
		}
		if (address + size - 1 >= emulator.getMemorySize())
		{
			throw error("out of bounds heap end: " + RISC.Helper.getAddressString(address + size - 1)); 
		}
		if (size < 0)
		{
			throw error("negative heap size: " + size); 
		}
		if (stackPointer < 0 || stackPointer >= 32)
		{
			throw error("unknown register: " + stackPointer);
		}

		// A size of 0 makes the heap run to the end of memory.
		int end = size == 0 ? emulator.getMemorySize() : address + size;

		int heapAddress = address;
		if (heapAddress % 4 != 0)
		{
			// Rounds the start up to a word boundary: 0x102 becomes 0x105, then 0x104.
			heapAddress = heapAddress + 4 - 1;
			heapAddress = heapAddress - heapAddress % 4;
		}

		// The size is measured from the rounded start and then rounded down to whole words. Start
		// 0x102 with size 0x20 gives end 0x122 and size 0x1E, which becomes 0x1C.
		int heapSize = Math.max(0, Math.min(end, emulator.getMemorySize()) - heapAddress); 
		heapSize = heapSize - heapSize % 4;

		if (verbose)
		{
			writer.print("[GC] ");
			writer.print("heap address = " + heapAddress + ", ");
			writer.print("heap size = " + heapSize + " Byte, ");
			writer.print(stackPointer == 0 ? "no stack pointer" : "stack pointer = " + RISC.register_name[stackPointer]);
			writer.println();
		}

		Cell cell = new Cell(heapAddress, heapSize, false);

		// Earlier allocations are forgotten, and the whole area becomes one free block.
		live.clear();

		dead.clear();
		dead.put(cell, cell);

		hp_address = heapAddress;
		hp_size    = heapSize;
		sp         = stackPointer;
	}

	private int alloc(int size, Emulator emulator)
		throws Emulator.Error
	{
		Cell cell = lock(size);

		if (cell == null)
		{
			// A collection runs only after the first search fails.
			free(emulator);
			cell = lock(size);
			if (cell == null)
			{			
				throw error("could not allocate block of " + size + " bytes");
			}
		}
		
		// The whole rounded block is cleared, so a program always receives zeroed words.
		zero(cell, emulator);

		return cell.address;
	}

	private void free(Emulator emulator)
		throws Emulator.Error
	{
		// Clears every mark before tracing and totals the allocated bytes for the verbose report.
		int totalBefore = 0;
		for (Cell c : live.keySet())
		{
			c.live = false;
			totalBefore += c.size;
		}

		// With no stack-pointer register, T is the heap end; otherwise it is the register's value
		// rounded down to a word.
		int T = sp != 0 ? emulator.getRx(sp) : hp_address + hp_size;
		int E = emulator.getMemorySize();
		T = T &~ 3;
		// The scanned stack area must lie entirely above the heap.
		if (T < hp_address + hp_size)
		{
			throw error("stack overwrote heap");
		}

		// The roots are all registers, every word below the heap and every word from T to the end
		// of memory. Any word equal to an allocated block's start keeps that block alive.
		for (int i = 0; i < 32; i++)
		{
			mark(emulator.getRx(i));
		}

		for (int i = 0; i < hp_address; i = i + 4)
		{
			mark(emulator.getWordAt(i));
		}

		for (int i = T; i < E; i = i + 4)
		{
			mark(emulator.getWordAt(i));
		}

		// Scans the contents of each newly marked block. mark pushes a block at most once per
		// collection, so cycles terminate.
		while (!stack.empty())
		{
			Cell c = stack.pop();
			for (int i = c.address; i < c.address + c.size; i = i + 4)
			{
				mark(emulator.getWordAt(i));
			}
		}

		int totalAfter = 0;
		// Sweep: unmarked blocks return to the free map without merging; lock merges neighbours
		// later.
		for (Iterator<Cell> i = live.keySet().iterator(); i.hasNext(); )
		{
			Cell c = i.next();
			if (c.live)
			{
				totalAfter += c.size;
			}
			else
			{
				i.remove();
				dead.put(c, c);
			}
		}

		if (verbose)
		{
			writer.print("[GC] ");
			writer.print(totalBefore + " Byte -> " + totalAfter + " Byte ");
			writer.print("(" + hp_size + " Byte)");
			writer.println();
		}
	}

	private void zero(Cell cell, Emulator emulator)
	{
		for (int i = 0; i < cell.size; i += 4)
		{
			emulator.setWordAt(cell.address + i, 0);
		}
	}

	/**
	 * Sucht einen freien Block passender Groesse und verschmilzt dabei benachbarte freie Bloecke;
	 *  der Block wird als belegt eingetragen, null wenn kein passender Block frei ist
	 */
	private Cell lock(int size)
		throws Emulator.Error
	{			
		if (size < 0)
		{
			throw error("negative block size: " + size);
		}

		// Rounds up to whole words, with at least one word: 0 becomes 4, 5 becomes 8, and 8 stays
		// 8.
		int cellSize = size + 4 - 1;
		cellSize = cellSize - cellSize % 4;
		cellSize = Math.max(4, cellSize);
			
		Cell prev = null;
		// Free blocks come in address order, so the first fit is the lowest address that fits.
		for (Iterator<Cell> i = dead.keySet().iterator(); i.hasNext(); )
		{
			Cell cell = i.next();
			// A free block ending where this one starts absorbs it. Removing through the iterator
			// keeps iteration valid, and prev keeps its start address, so its key is unchanged.
			if (prev != null && prev.address + prev.size == cell.address)
			{		
				i.remove();
				prev.size += cell.size;
				cell = prev;
			}
		
			if (cell.size >= cellSize)			
			{
				// An exact fit moves the whole block from the free map to the allocated map.
				if (cell.size == cellSize)
				{
					cell.live = false;
					dead.remove(cell); 
				}
				else
				{
					// Otherwise the front is cut off. A free block at 0x100 of 0x40 bytes and a
					// request of 10 (12 bytes) give a new block at 0x100 and leave 0x10C with 0x34
					// bytes free. The free key moves only within its old range, so map order
					// holds.
					cell.address += cellSize;
					cell.size    -= cellSize;
	
				cell = new Cell(cell.address - cellSize, cellSize, true);				
				}
	
				live.put(cell, cell);
				return cell;
			}
		
			prev = cell;
		}
	
		return null;
	}

	/**
	 * markiert den belegten Block, der an der angegebenen Adresse beginnt, als erreichbar
	 */
	private void mark(int address)
	{
		// Only an exact start address matches; a pointer into the middle of a block does not mark
		// it.
		key.address = address;
		Cell cell = live.get(key);
		if (cell != null && !cell.live)
		{	  	
			cell.live = true;
			stack.push(cell);
		}
	}

	/**
	 * Ausnahmebehandlung falls Problem
	 */
	private Emulator.Error error(String msg)
	{
		// Builds the error without throwing it, so callers write throw error(...).
		return new Emulator.Error("GC error: " + msg);
	}

}
