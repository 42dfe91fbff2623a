/*
 * The instruction set of the machine: opcodes, their mnemonics and operand forms, the register
 * names, and the fields of an instruction word. One word holds op in bits 31..26, a in 25..21,
 * b in 20..16 and c in 15..0.
 */
package risc;

public class RISC
{

	public static final int ADD  = 1,  SUB  = 2,  MUL  = 3,  DIV  = 4,  MOD  = 5;
	public static final int CMP  = 6,  AND  = 7,  OR   = 8,  LSH  = 9,  ASH  = 10;
	public static final int ADDI = 11, SUBI = 12, MULI = 13, DIVI = 14, MODI = 15;
	public static final int CMPI = 16, ANDI = 17, ORI  = 18, LSHI = 19, ASHI = 20;
	public static final int LDW  = 21, STW  = 22, POP  = 23, PSH  = 24;
	public static final int BEQ  = 25, BNE  = 26, BLT  = 27, BGE  = 28, BLE  = 29, BGT = 30;
	public static final int BR   = 31, BSR  = 32, RET  = 33, SYSCALL = 34;

	/**
	 * Indexed by opcode; opcode 0 is illegal.
	 */
	public static final String[] mnemonic = {
		null,
		"ADD",  "SUB",  "MUL",  "DIV",  "MOD",  "CMP",  "AND",  "OR",  "LSH",  "ASH",
		"ADDI", "SUBI", "MULI", "DIVI", "MODI", "CMPI", "ANDI", "ORI", "LSHI", "ASHI",
		"LDW", "STW", "POP", "PSH",
		"BEQ", "BNE", "BLT", "BGE", "BLE", "BGT",
		"BR", "BSR", "RET", "SYSCALL"
	};

	/**
	 * Operand forms: Ra, Rb, Rc; Ra, Rb, c; Ra, c; c; Rc.
	 */
	public static final int F_REGISTER = 0, F_IMMEDIATE = 1, F_BRANCH = 2, F_JUMP = 3, F_RETURN = 4;

	public static final String[] register_name = new String[32];

	static
	{
		for (int i = 0; i < register_name.length; i++)
		{
			register_name[i] = "R" + i;
		}
	}

	/**
	 * The operand form of an opcode, -1 for an undefined one.
	 */
	public static int form(int op)
	{
		if (op >= ADD && op <= ASH)
		{
			return F_REGISTER;
		}
		if (op >= ADDI && op <= PSH || op == SYSCALL)
		{
			return F_IMMEDIATE;
		}
		if (op >= BEQ && op <= BGT)
		{
			return F_BRANCH;
		}
		if (op == BR || op == BSR)
		{
			return F_JUMP;
		}
		return op == RET ? F_RETURN : -1;
	}

	public static class Helper
	{

		public static int op(int ir)
		{
			return ir >>> 26;
		}

		public static int ra(int ir)
		{
			return (ir >>> 21) & 0x1F;
		}

		public static int rb(int ir)
		{
			return (ir >>> 16) & 0x1F;
		}

		/**
		 * The c field as the register number of the register forms and RET.
		 */
		public static int rc(int ir)
		{
			return ir & 0x1F;
		}

		/**
		 * The c field as a signed 16-bit number.
		 */
		public static int c(int ir)
		{
			return (short) ir;
		}

		public static String getAddressString(int address)
		{
			return "0x" + StringHelper.toHexString(address, 8);
		}

	}

}
