/*
 * Holds the whole simulated target in fields of one object, so its core executes only inside calls
 * into this class, unlike a real board, whose core keeps running on its own once started.
 */
package MacraigorApiPkg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Stand-in for Macraigor's probe library (its JNI binding) and the M5213EVB board; it is not
 * the real API. It simulates a USB Wiggler on USB0 whose JTAG chain holds one ColdFire V2
 * MCF5213 core with its 32 KB SRAM at 0x20000000. The core keeps d0-d7, a0-a7, sr and pc, and
 * executes MOVEQ, BRA and MOVE.L Dn,(xxx).L; it keeps no condition codes.
 */
public class MacraigorApi {
/*|-------------------------------------------------------------------*/
/*                             Constants                              |*/
/*---------------------------------------------------------------------*/
	static final long		RAM_START = 0x20000000L;
	static final int		RAM_SIZE = 0x8000;
	static final int		PHYSICAL_SPACE = 0;
	static final int		ELF_IMAGE = 4;
	static final String[]	REGISTER_NAMES = {"d0", "d1", "d2", "d3", "d4", "d5", "d6", "d7",
		"a0", "a1", "a2", "a3", "a4", "a5", "a6", "a7", "sr", "pc"};
	static final int		GENERAL_PURPOSE_REGISTERS = 16;
	static final int		SR = 16;
	static final int		PC = 17;
	/**
	 * Instructions a running core executes on each run call and each GetStatus.
	 */
	static final int		SLICE = 1000;
	/**
	 * Why SingleStep stopped, as pcCause[1] gives it.
	 */
	static final long		STEPPED = 0, AT_BREAKPOINT = 1, FAULT = 2;

	boolean		Connected, Initialized, Running;
	String		Error = "", Status = "";
	byte[]		Memory = new byte[RAM_SIZE];
	long[]		Registers = new long[REGISTER_NAMES.length];
	/**
	 * The address of each breakpoint slot, -1 where the slot is clear.
	 */
	long[]		SoftwareBreakpoints = {-1, -1, -1, -1};
	long[]		HardwareBreakpoints = {-1, -1, -1, -1};

/*-------------------------------------------------------------------*/
/*                         Connection and status                      |*/
/*---------------------------------------------------------------------*/
	public boolean SetConnection(String device, String port, String parameters) {
		Connected = "UsbWiggler".equals(device) && "USB0".equals(port);
		return Connected || Fail("No " + device + " probe on " + port);
	}

	public boolean InitializeTarget(int jtagSpeed, String[] cpuList) {
		if (!Connected) return Fail("No probe connection");
		Initialized = Arrays.equals(cpuList, new String[] {"COLDFIRE2"});
		return Initialized || Fail("The JTAG chain holds one COLDFIRE2, not " + Arrays.toString(cpuList));
	}

	public boolean TerminateTarget() {
		Connected = Initialized = Running = false;
		return true;
	}

	public String ErrorText() {
		return Error;
	}

	public boolean GetStatus() {
		if (!TargetReady()) return false;
		// A real running core advances without being polled, but here a running core executes only
		// one SLICE of instructions per GetStatus call, so a caller must keep polling for it to
		// make progress or reach a breakpoint.
		if (Running) RunSlice(false);
		Status = Running ? "Running" : "Stopped";
		return true;
	}

	public String StatusText() {
		return Status;
	}

	boolean Fail(String text) {
		Error = text;
		return false;
	}

	boolean TargetReady() {
		return Initialized || Fail("Target not initialized");
	}

/*-------------------------------------------------------------------*/
/*                              Run control                           |*/
/*---------------------------------------------------------------------*/
	public boolean ResetHaltTarget() {
		if (!TargetReady()) return false;
		Running = false;
		// A real ColdFire reset loads a7 and pc from the first two longwords of the vector table,
		// but this stub sets both to zero, so a run needs an address or a pc written beforehand.
		Arrays.fill(Registers, 0);
		Registers[SR] = 0x2700;	// supervisor mode, interrupts masked
		return true;
	}

	public boolean RunTargetFromAddress(long address) {
		if (!TargetReady()) return false;
		Registers[PC] = address & 0xffffffffL;
		return RunTargetFromPC();
	}

	public boolean RunTargetFromPC() {
		if (!TargetReady()) return false;
		Running = true;
		RunSlice(true);
		return true;
	}

	public boolean StopTarget() {
		if (!TargetReady()) return false;
		Running = false;
		return true;
	}

	public boolean SingleStep(int count, long[] pcCause) {
		if (!TargetReady()) return false;
		long cause = Execute(count, true);
		pcCause[0] = Registers[PC];
		pcCause[1] = cause < 0 ? STEPPED : cause;
		return true;
	}

	void RunSlice(boolean first) {
		if (Execute(SLICE, first) >= 0) Running = false;
	}

	/**
	 * Executes up to count instructions from pc; the first one of a run or a step does not stop
	 * at a breakpoint. Returns what stopped the core, or -1 where nothing did.
	 */
	long Execute(int count, boolean first) {
		for (; count > 0; count--, first = false) {
			long pc = Registers[PC];
			if (!first && (Find(SoftwareBreakpoints, pc) >= 0 || Find(HardwareBreakpoints, pc) >= 0)) return AT_BREAKPOINT;
			// Where a real core would execute the instruction or take an exception, an instruction
			// this stub cannot step stops the core with FAULT and leaves pc on that instruction.
			if (!Step()) return FAULT;
		}
		return -1;
	}

	/**
	 * Executes the instruction at pc. False, with pc left at it, where the core does not know it
	 * or it touches an address outside the SRAM.
	 */
	boolean Step() {
		long pc = Registers[PC];
		if (!InMemory(pc, 2)) return false;
		int opcode = (int) Get(pc, 2);
		if ((opcode & 0xf100) == 0x7000) {	// MOVEQ #data,Dn
			Registers[(opcode >> 9) & 7] = (byte) opcode & 0xffffffffL;
			pc += 2;
		} else if ((opcode & 0xff00) == 0x6000 && (opcode & 0xff) != 0xff) {	// BRA, 8- or 16-bit displacement
			if ((opcode & 0xff) != 0) pc += 2 + (byte) opcode;
			else if (InMemory(pc + 2, 2)) pc += 2 + (short) Get(pc + 2, 2);
			else return false;
		} else if ((opcode & 0xfff8) == 0x23c0 && InMemory(pc + 2, 4) && InMemory(Get(pc + 2, 4), 4)) {	// MOVE.L Dn,(xxx).L
			Put(Get(pc + 2, 4), 4, Registers[opcode & 7]);
			pc += 6;
		} else return false;
		Registers[PC] = pc & 0xffffffffL;
		return true;
	}

/*-------------------------------------------------------------------*/
/*                               Registers                            |*/
/*---------------------------------------------------------------------*/
	public boolean WriteRegister(String name, long[] values) {
		int first = RegisterIndex(name, values.length);
		if (first < 0) return false;
		for (int i = 0; i < values.length; i++) Registers[first + i] = values[i] & 0xffffffffL;
		return true;
	}

	public boolean ReadRegister(String name, long[] values) {
		int first = RegisterIndex(name, values.length);
		if (first < 0) return false;
		System.arraycopy(Registers, first, values, 0, values.length);
		return true;
	}

	public boolean ReadGeneralPurposeRegisters(long[] values) {
		return ReadRegister(REGISTER_NAMES[0], values);
	}

	public int GeneralPurposeRegisterListCount() {
		return GENERAL_PURPOSE_REGISTERS;
	}

	public String GeneralPurposeRegisterNameList(int index) {
		return REGISTER_NAMES[index];
	}

	public String GetProgramCounterName() {
		return REGISTER_NAMES[PC];
	}

	/**
	 * The index of the register named where count registers follow from it, else -1.
	 */
	int RegisterIndex(String name, int count) {
		if (!TargetReady()) return -1;
		int index = Arrays.asList(REGISTER_NAMES).indexOf(name);
		if (index >= 0 && index + count <= REGISTER_NAMES.length) return index;
		Fail("No " + count + " registers from " + name);
		return -1;
	}

/*-------------------------------------------------------------------*/
/*                                Memory                              |*/
/*---------------------------------------------------------------------*/
	public int DecodeAddressSpace(String name) {
		return "PHYSICAL".equals(name) ? PHYSICAL_SPACE : -1;
	}

	// The flag has no effect on the simulated target.
	public boolean WriteMemory(long address, int space, boolean flag, byte[] values) {
		if (!MemoryReady(address, space, values.length)) return false;
		for (int i = 0; i < values.length; i++) Put(address + i, 1, values[i]);
		return true;
	}

	public boolean WriteMemory(long address, int space, boolean flag, short[] values) {
		if (!MemoryReady(address, space, values.length * 2)) return false;
		for (int i = 0; i < values.length; i++) Put(address + i * 2, 2, values[i]);
		return true;
	}

	public boolean WriteMemory(long address, int space, boolean flag, int[] values) {
		if (!MemoryReady(address, space, values.length * 4)) return false;
		for (int i = 0; i < values.length; i++) Put(address + i * 4, 4, values[i]);
		return true;
	}

	public boolean ReadMemory(long address, int space, byte[] values) {
		if (!MemoryReady(address, space, values.length)) return false;
		for (int i = 0; i < values.length; i++) values[i] = (byte) Get(address + i, 1);
		return true;
	}

	public boolean ReadMemory(long address, int space, int[] values) {
		if (!MemoryReady(address, space, values.length * 4)) return false;
		for (int i = 0; i < values.length; i++) values[i] = (int) Get(address + i * 4, 4);
		return true;
	}

	/**
	 * Writes each unit's address, then its complement, over the range in accessSize units, and
	 * reads each pass back.
	 */
	public boolean RAMTest(long address, int space, int accessSize, int length) {
		if (!MemoryReady(address, space, length)) return false;
		if (accessSize != 1 && accessSize != 2 && accessSize != 4) return Fail("No access size " + accessSize);
		long mask = (1L << (8 * accessSize)) - 1;
		for (long pattern : new long[] {0, mask}) {
			for (long at = address; at + accessSize <= address + length; at += accessSize) Put(at, accessSize, at ^ pattern);
			for (long at = address; at + accessSize <= address + length; at += accessSize) {
				if (Get(at, accessSize) != ((at ^ pattern) & mask)) return Fail("RAM test failed at 0x" + Long.toHexString(at));
			}
		}
		return true;
	}

	boolean InMemory(long address, long length) {
		return address >= RAM_START && address + length <= RAM_START + RAM_SIZE;
	}

	boolean MemoryReady(long address, int space, long length) {
		if (!TargetReady()) return false;
		if (space != PHYSICAL_SPACE) return Fail("No address space " + space);
		return InMemory(address, length) || Fail("No memory at 0x" + Long.toHexString(address) + " for " + length + " bytes");
	}

	long Get(long address, int size) {
		return BigEndian(Memory, (int) (address - RAM_START), size);
	}

	void Put(long address, int size, long value) {
		for (int i = size - 1; i >= 0; i--, value >>= 8) Memory[(int) (address - RAM_START) + i] = (byte) value;
	}

	static long BigEndian(byte[] bytes, int offset, int size) {
		long value = 0;
		for (int i = 0; i < size; i++) value = (value << 8) | (bytes[offset + i] & 0xff);
		return value;
	}

/*-------------------------------------------------------------------*/
/*                                Images                              |*/
/*---------------------------------------------------------------------*/
	/**
	 * Loads each PT_LOAD segment of a 32-bit big-endian ELF file, zero-filled to its memory size.
	 */
	public boolean DownloadImage(String filename, int space, int imageType) {
		if (!MemoryReady(RAM_START, space, 0)) return false;
		if (imageType != ELF_IMAGE) return Fail("No image type " + imageType);
		byte[] elf = ReadElf(filename);
		if (elf == null) return false;
		try {
			for (int i = 0; i < BigEndian(elf, 44, 2); i++) {
				int header = (int) (BigEndian(elf, 28, 4) + i * BigEndian(elf, 42, 2));
				if (BigEndian(elf, header, 4) != 1) continue;
				int offset = (int) BigEndian(elf, header + 4, 4);
				long address = BigEndian(elf, header + 12, 4);
				long fileSize = BigEndian(elf, header + 16, 4), memorySize = BigEndian(elf, header + 20, 4);
				if (!MemoryReady(address, space, memorySize)) return false;
				for (int j = 0; j < memorySize; j++) Put(address + j, 1, j < fileSize ? elf[offset + j] : 0);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return Fail(filename + " is cut short");
		}
		return true;
	}

	public long LoadImageStartsAt(String filename) {
		byte[] elf = ReadElf(filename);
		return elf == null ? -1 : BigEndian(elf, 24, 4);
	}

	/**
	 * The file's bytes where it is a 32-bit big-endian ELF file, else null.
	 */
	byte[] ReadElf(String filename) {
		try {
			byte[] elf = Files.readAllBytes(Paths.get(filename));
			if (elf.length >= 52 && BigEndian(elf, 0, 4) == 0x7f454c46L && elf[4] == 1 && elf[5] == 2) return elf;
			Fail(filename + " is not a 32-bit big-endian ELF file");
		} catch (IOException e) {
			Fail("Cannot read " + filename + ": " + e);
		}
		return null;
	}

/*-------------------------------------------------------------------*/
/*                              Breakpoints                           |*/
/*---------------------------------------------------------------------*/
	public boolean SetSoftwareBreakpoint(int number, int space, long address) {
		return MemoryReady(address, space, 2) && SetSlot(SoftwareBreakpoints, number, address);
	}

	public boolean ClearSoftwareBreakpoint(int number) {
		return TargetReady() && SetSlot(SoftwareBreakpoints, number, -1);
	}

	public boolean SetHardwareBreakpoint(int number, long address) {
		return TargetReady() && SetSlot(HardwareBreakpoints, number, address);
	}

	public boolean ClearHardwareBreakpoint(int number) {
		return TargetReady() && SetSlot(HardwareBreakpoints, number, -1);
	}

	public boolean BreakpointMatchesThisAddress(long address, int[] number, boolean[] isSoftware) {
		int software = Find(SoftwareBreakpoints, address), hardware = Find(HardwareBreakpoints, address);
		if (software < 0 && hardware < 0) return false;
		isSoftware[0] = software >= 0;
		number[0] = isSoftware[0] ? software : hardware;
		return true;
	}

	boolean SetSlot(long[] slots, int number, long address) {
		if (number < 0 || number >= slots.length) return Fail("No breakpoint slot " + number);
		slots[number] = address;
		return true;
	}

	int Find(long[] slots, long address) {
		for (int i = 0; i < slots.length; i++) {
			if (address >= 0 && slots[i] == address) return i;
		}
		return -1;
	}
}
