/*
 * Writes instruction words as assembly source, in the form the Assembler reads back to the same
 * word: mnemonic, a space, operands separated by ", ". Branches keep their word displacement.
 */
package risc;

public class CodeWriter
{

	public String getRegisterName(int reg)
	{
		return RISC.register_name[reg];
	}

	public String getInstructionString(int ir)
	{
		StringBuffer text = new StringBuffer();
		appendInstruction(text, ir);
		return text.toString();
	}

	public void appendInstruction(StringBuffer text, int ir)
	{
		int op = RISC.Helper.op(ir);
		int form = RISC.form(op);
		if (form < 0)
		{
			text.append("??? 0x").append(StringHelper.toHexString(ir, 8));
			return;
		}

		text.append(RISC.mnemonic[op]).append(' ');
		String a = getRegisterName(RISC.Helper.ra(ir));
		String b = getRegisterName(RISC.Helper.rb(ir));
		switch (form)
		{
		case RISC.F_REGISTER:
			text.append(a).append(", ").append(b).append(", ").append(getRegisterName(RISC.Helper.rc(ir)));
			break;
		case RISC.F_IMMEDIATE:
			text.append(a).append(", ").append(b).append(", ").append(RISC.Helper.c(ir));
			break;
		case RISC.F_BRANCH:
			text.append(a).append(", ").append(RISC.Helper.c(ir));
			break;
		case RISC.F_JUMP:
			text.append(RISC.Helper.c(ir));
			break;
		default:
			text.append(getRegisterName(RISC.Helper.rc(ir)));
		}
	}

}
