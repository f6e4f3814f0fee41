/*
 * Drives a target board through a JTAG debug API as an ordered JUnit suite, with every test
 * sharing one static API object created in setUpBeforeClass and ended in tearDownAfterClass.
 * NAME_ASCENDING runs the tests as ConnectToTarget, CpuRegistersTest, InsertAndRunOpcodesTest,
 * RAMTest, RunProgram, SetupTarget, WriteThenReadMemory, so the connection is made first. Each
 * later test begins by asserting the status text is "Stopped", which depends on the test before it
 * leaving the core halted. Each step calls the API and then asserts on its boolean result, with
 * ErrorText in the message, or on StatusText after a GetStatus call.
 */
package BoardTest;

import MacraigorApiPkg.MacraigorApi;

import UnsignedNumberPkg.UnsignedNumber;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runners.MethodSorters;

/**
 * Renaming a test changes where it falls in this sequence, and so changes the target state it
 * starts from.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class M5213EVB {

	/**
	 * Created once before any test and shared by all of them, so the connection and target state
	 * carry over from one test to the next.
	 */
	static MacraigorApi MacraigorApiJni;
/*|-------------------------------------------------------------------*/
/*                             Constants                              |*/
/*---------------------------------------------------------------------*/
	static final long RAM_START = 0x20000000L;
	static final int       RAM_SIZE = 0x214;
	static final String MACRAIGOR_JTAG_DEVICE = "UsbWiggler";
	static final String        USB_PORT = "USB0";
	static final int            JTAG_SPEED = 2;
	
	
	/*-------------------------------------------------------------------*/
/*                               main                                 |*/
/*---------------------------------------------------------------------*/
	public static void main(String[] args) {
		// Lets the class run without a build tool; JUnitCore still applies the fixed method order
		// and the class-level setup and teardown.
		JUnitCore.main(M5213EVB.class.getName());
	}

/*-------------------------------------------------------------------*/
/*                           setUpBeforeClass                          |*/
/*---------------------------------------------------------------------*/
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		System.out.print("M5213EVB Board Test\n");

		MacraigorApiJni = new MacraigorApi();
	}
/*-------------------------------------------------------------------*/
/*                           tearDownAfterClass                        |*/
/*---------------------------------------------------------------------*/
	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		// JUnit runs this after the last test even when tests have failed, ending the session that
		// ConnectToTarget opened.
		MacraigorApiJni.TerminateTarget();
	}
	/*-------------------------------------------------------------------*/
/*                              ConnectToTarget                        |*/
/*---------------------------------------------------------------------*/
	@Test
	public void ConnectToTarget()
	{
		String[] CPU_LIST = {"COLDFIRE2"};
		boolean			Expression;
	  
		// SetConnection must succeed before InitializeTarget. A failed assertion ends the test, so
		// the later steps never run without a connection.
		Expression =
			MacraigorApiJni.SetConnection(MACRAIGOR_JTAG_DEVICE,USB_PORT,"");
			
			assertTrue("Set Connection " + MacraigorApiJni.ErrorText(),Expression);
	  
		Expression =
			MacraigorApiJni.InitializeTarget(JTAG_SPEED, CPU_LIST);

			assertTrue("Intialize Target "+MacraigorApiJni.ErrorText(), Expression);

			// ResetHaltTarget must leave the core halted, because every later test checks for
			// "Stopped" before it touches the target.
			assertTrue("ResetTarget", MacraigorApiJni.ResetHaltTarget());

		// StatusText reports the status fetched by the latest GetStatus, so GetStatus comes before
		// each status check in this class.
		MacraigorApiJni.GetStatus();
		
			assertEquals("Target Should be halted", "Stopped",MacraigorApiJni.StatusText());

		assertThat("Verify connection", MacraigorApiJni.StatusText(),is("Stopped"));
		assertThat("Verify connection", MacraigorApiJni.StatusText(),is(not("Running")));
	}
	
	/*-------------------------------------------------------------------*/
/*                              SetupTarget                            |*/
/*                                                                     |*/
/* Verify CPU target is setup properly                                 |*/
/*---------------------------------------------------------------------*/
	@Test
	public void SetupTarget()
	{/*
		1.  Reset and halt the target
		2.  Verify it is halted
		3.  run
		4.  Delay
		5.  Halt
		6.  Verify it is halted
		7.  set the 'd0' register to 0x11223344
		8.  set a chunk of memory to 0xaabbccdd
		9.  Set a chunk of memory to 0x1122
		10. Set a chunk of memory to 0xde		
		*/
	  
		boolean		Expression;
	  
	    // Runs sixth, after RunProgram has left breakpoints behind, so this reset returns the core
	    // to a known halted state.
	    Expression = MacraigorApiJni.ResetHaltTarget(); // 1   
	    assertTrue("ResetTarget "+MacraigorApiJni.ErrorText(), Expression);

	    MacraigorApiJni.GetStatus(); // 2   
	    assertEquals("Target Should be halted", "Stopped",MacraigorApiJni.StatusText());

	    Expression = MacraigorApiJni.RunTargetFromPC(); // 3   
	    assertTrue("RunTargetFromPC "+MacraigorApiJni.ErrorText(), Expression);

		// The core runs freely for two seconds. An interrupt cuts the sleep short and clears the
		// thread's interrupt flag; the stack trace is printed and the test goes on to the stop.
		try {
			Thread.sleep(2000); }// 4   
		catch (InterruptedException e) {
			e.printStackTrace(); }

	    // The halt is asserted before any write, in the same way every other test checks for
	    // "Stopped" before it touches registers or memory.
	    Expression = MacraigorApiJni.StopTarget(); // 5   
	    assertTrue("StopTarget "+MacraigorApiJni.ErrorText(), Expression);

	    MacraigorApiJni.GetStatus(); // 6   
	    assertEquals("Target Should be halted", "Stopped",MacraigorApiJni.StatusText());

	    long[]		register_value = new long[1];
	    int[]		int_mm_register_value = new int[1];
	    short[]		short_mm_register_value = new short[1];
	    byte[]		byte_mm_register_value = new byte[1];

	    // The int literal widens to a long. d0 is written alone, from a one-element array.
	    register_value[0] = 0x11223344; //sets up d0 to a value  by itself // 7
	    Expression = MacraigorApiJni.WriteRegister("d0", register_value);
	    assertTrue("Write d0 Register "+MacraigorApiJni.ErrorText(), Expression);

	    // The int, short and byte writes all go to RAM_START, so each one overlays the start of
	    // the one before it; only the element type of the array differs. As an int, 0xaabbccdd is
	    // negative in Java but keeps its 32 bits.
	    int_mm_register_value[0] = 0xaabbccdd; // 8     
	    Expression = MacraigorApiJni.WriteMemory(RAM_START,MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), false,int_mm_register_value);
	    assertTrue("Write mm reg"+MacraigorApiJni.ErrorText(), Expression);

	    short_mm_register_value[0] = 0x1122; // 9    
	    Expression = MacraigorApiJni.WriteMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), false,short_mm_register_value);
	    assertTrue("Write mm reg"+MacraigorApiJni.ErrorText(), Expression);
	  
	    // The cast is needed because 0xde is 222, which is above the byte range; the stored byte
	    // reads as -34 in Java but has the same bits.
	    byte_mm_register_value[0] = (byte) 0xde; // 10     
	    Expression = MacraigorApiJni.WriteMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), false,byte_mm_register_value);
	    assertTrue("Write mm reg"+MacraigorApiJni.ErrorText(), Expression);
	 }
	  
	/*-------------------------------------------------------------------*/
/*                           CpuRegistersTest                          |*/
/*---------------------------------------------------------------------*/
	@Test
	public void CpuRegistersTest()
	{
		// All three arrays are sized from GeneralPurposeRegisterListCount, so index i refers to
		// the same register in the names, the values written and the values read.
		String[] gp_register_names = new String[MacraigorApiJni.GeneralPurposeRegisterListCount()];
		long[] register_list_expected = new long[gp_register_names.length];
		long[] register_actual = new long[gp_register_names.length];
		int i;
    
			MacraigorApiJni.GetStatus();
			assertThat("CPU in CPU Register Test", MacraigorApiJni.StatusText(), is("Stopped"));
    
		for(i=0;i<gp_register_names.length;i++)
		{
			gp_register_names[i] = MacraigorApiJni.GeneralPurposeRegisterNameList(i);
			// Each register expects its own index as its value, e.g. register 3 expects 3, so a
			// value that lands in the wrong register shows up as a mismatch.
			register_list_expected[i] = i; 	// store value for later compare
		}
    // Index 0 would otherwise expect 0. The marker gives D0 a nonzero value that has to be read
    // back.
    register_list_expected[0] = 0xdeadbeefL;	// special value for D0
    
    // Only the first register name is passed, together with the whole array. The comparisons below
    // pass only if this call sets every general purpose register in list order.
    assertTrue("CPU Register Test, Write Registers ",
    		MacraigorApiJni.WriteRegister(gp_register_names[0],register_list_expected));
    assertTrue("CPU Register Test, Read Registers ",
    		MacraigorApiJni.ReadGeneralPurposeRegisters(register_actual));
    assertArrayEquals("CPU Register Test, Compare Register Values",register_list_expected, register_actual);
    assertThat("CPU Register Test, Compare Register Values",register_actual,is(register_list_expected));
    // Check register values
	for(i=0;i<MacraigorApiJni.GeneralPurposeRegisterListCount();i++)
	{
		// Repeats the comparison one register at a time as hex strings, so a failure message names
		// the register.
		assertEquals(
				"CPU Register Test : "+gp_register_names[i],
				UnsignedNumber.LongToHexString(register_list_expected[i]),
				UnsignedNumber.LongToHexString(register_actual[i]));
	}
	}
	/*-------------------------------------------------------------------*/
/*                    WriteThenReadMemory                              |*/
/*---------------------------------------------------------------------*/
	@Test
	public void WriteThenReadMemory()
	{
		int				i;
		// 100 bytes from RAM_START fit inside the 532-byte RAM_SIZE region.
		byte[]		write_array = new byte[100];
		byte[]		read_array = new byte[100];
		boolean		Expression;
	  
		MacraigorApiJni.GetStatus(); 
		assertThat("WriteThenReadMemory", MacraigorApiJni.StatusText(), is("Stopped")); 
		// Fill write_array[] with each element's index
		for(i=0;i<write_array.length;i++){write_array[i] = (byte)i;}
	    
		// The third argument is true here, while SetupTarget passes false. The read below uses the
		// same address and address space, so the two arrays line up element by element.
		Expression =
				MacraigorApiJni.WriteMemory(RAM_START, 
						MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), true, write_array);
		assertTrue("Write Memory "+MacraigorApiJni.ErrorText(), Expression);
	    
		Expression =
				MacraigorApiJni.ReadMemory(RAM_START, 
						MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), read_array);
		assertTrue("Read Memory "+MacraigorApiJni.ErrorText(), Expression);
	  
		assertArrayEquals("RAM Test",write_array,read_array);
		assertThat("RAM Test", read_array, is(write_array));
		
		// The per-byte check puts the exact address in the failure message, e.g. index 5 reports
		// RAM_START+5.
		for(i=0;i<read_array.length;i++)
		{
			UnsignedNumber.ZeroFill(true); // always fill byte output
			assertThat("RAM Test at "+UnsignedNumber.LongToHexString(RAM_START+i),
					UnsignedNumber.ByteToHexString(read_array[i]),
		    		is(UnsignedNumber.ByteToHexString(write_array[i])));
			// If the assertion above throws, this reset is skipped and ZeroFill stays true.
			UnsignedNumber.ZeroFill(false);
		}
	}
	/*-------------------------------------------------------------------*/
/*                              RAMTest                                |*/
/*---------------------------------------------------------------------*/
	@Test
	public void RAMTest()
	{
		boolean	Expression;
	  
		MacraigorApiJni.GetStatus();
		assertEquals("Target Should be halted", "Stopped",MacraigorApiJni.StatusText());
	  
		// The region covers the bytes the earlier tests wrote. The test runs before RunProgram
		// downloads its image, whose breakpoint and variable addresses lie inside this region.
		Expression =
			MacraigorApiJni.RAMTest(RAM_START, 
					MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 4, RAM_SIZE);
		assertTrue("RamTest "+MacraigorApiJni.ErrorText(),Expression);
	}

	/*-------------------------------------------------------------------*/
	/*                         InsertAndRunOpcodesTest                     |*/
	/*---------------------------------------------------------------------*/

		/* set all general purpose registers to a predetermined value */
		/* write opcodes at the start of RAM */
		/* set the processor running at the start of RAM */
		/* read the registers written */
	@Test
	public void InsertAndRunOpcodesTest() {
	  // Six 16-bit words, 12 bytes in all, are written at RAM_START. The first five load d0 to d4
	  // with 0 to 4, which is what the final loop expects.
	  short[]     	opcodes = {
	  //opcodes in big-endian format - since we are setting using the JNI and 
	  //the target is known
		  0x7000, //moveq.l #0,d0
		  0x7201, //moveq.l #1,d1
		  0x7402, //moveq.l #2,d2
		  0x7603, //moveq.l #3,d3
		  0x7804, //moveq.l #4,d4
		  0x60fe, //bra.b
	  };
	  int				i;
	  boolean		Expression;
	  String[]	gp_register_names = new String[MacraigorApiJni.GeneralPurposeRegisterListCount()];
	  long[] gp_register_values = new long[gp_register_names.length];
	  
	  MacraigorApiJni.GetStatus(); 
	  assertEquals("Target Should be halted", "Stopped",MacraigorApiJni.StatusText());
	  
	  // Every register starts at the marker, so any of d0 to d4 that the code fails to set keeps a
	  // value that cannot equal its index.
	  for(i=0;i<gp_register_names.length;i++)
	  {
	  	gp_register_names[i] = MacraigorApiJni.GeneralPurposeRegisterNameList(i);
	  	gp_register_values[i] = 0xdeadbeefL; //initialize all general purpose registers to 0xdeadbeef;
	  }    

	  // As in CpuRegistersTest, the whole array is written starting from the first register name.
	  Expression = MacraigorApiJni.WriteRegister(gp_register_names[0],gp_register_values);
	  assertTrue("InsertAndRunOpcodesTest,Write Registers "+MacraigorApiJni.ErrorText(),Expression);
	  

	  //write the opcodes at the start of RAM
	  Expression =
	  MacraigorApiJni.WriteMemory(RAM_START, 
			  MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), true,opcodes);
	  assertTrue("InsertAndRunOpcodesTest,Write Memory "+MacraigorApiJni.ErrorText(),Expression);
	    
	  // Set running form RAM Address 
	  Expression = MacraigorApiJni.RunTargetFromAddress(RAM_START);
	  assertTrue("InsertAndRunOpcodesTest,Run "+MacraigorApiJni.ErrorText(),Expression);

	  // The status is read right after the run starts, with no delay, so the code must still be
	  // executing at that moment for the check to pass.
	  MacraigorApiJni.GetStatus();
	  assertThat("InsertAndRunOpcodesTest", MacraigorApiJni.StatusText(), is("Running")); 
	   
	  // StopTarget's result is not asserted. The following check only requires the status text not
	  // to be "Running".
	  MacraigorApiJni.StopTarget();
		
		MacraigorApiJni.GetStatus();
		assertThat("InsertAndRunOpcodesTest", MacraigorApiJni.StatusText(), is(not("Running")));
	    
	  // Call ReadRegister() for d0
	  Expression = 
	  MacraigorApiJni.ReadRegister(gp_register_names[0],gp_register_values);
	  // The read fills gp_register_values from the first name onward, replacing the markers. The
	  // loop checks indexes 0 to 4, so it relies on the name list starting with d0 to d4 in order.
	  assertTrue("InsertAndRunOpcodesTest,ReadRegister "+MacraigorApiJni.ErrorText(),Expression);
	  
	  //make sure they all got set
	  for(i=0;i<5;i++)
	  {
		  // Casting to long makes the matcher compare a Long with a Long; an Integer would never
		  // equal the Long value.
		  assertThat("RegisterMismatch "+gp_register_names[i],gp_register_values[i],is((long)i));
	  }
	}	
	
	  /*-------------------------------------------------------------------*/
/*                               RunProgram                            |*/
/* 1.  Download test_be.elf and get its starting address               |*/
/* 2.  Set a software breakpoint at main and a hardware breakpoint     |*/
/*     at exit                                                         |*/
/* 3.  Run from the 'StartAddress'                                     |*/
/* 4.  Verify the PC is at the software breakpoint                     |*/
/* 5.  Verify the variable is still zero                               |*/
/* 6.  Clear the software breakpoint and single step                   |*/
/* 7.  Run from PC                                                     |*/
/* 8.  Verify the PC is at the hardware breakpoint                     |*/
/*---------------------------------------------------------------------*/
	@Test(timeout=10000) //fail if the target never stops
	  public void RunProgram()
	  {
		  int			space = MacraigorApiJni.DecodeAddressSpace("PHYSICAL");
		  long[] 		CurrentAddress = new long[1];
		  int[] 		BreakPointNumber = new int[1];
		  boolean[] 	SWBreakPoint = new boolean[1];
		  String 		LOAD_IMAGE_FILENAME = "test_be.elf";
		  // Offsets into RAM: the main breakpoint is at 0x20000040, the exit breakpoint at
		  // 0x200000E4, and the variable at 0x20000210, whose four bytes end exactly at
		  // RAM_START+RAM_SIZE.
		  long			BREAK_AT_MAIN_ADDRESS = RAM_START + 0x40;
		  long			BREAK_AT_EXIT_ADDRESS = RAM_START + 0xe4;
		  long     	VARIABLE_ADDRESS = RAM_START+0x210;
		  boolean		Expression;

		  MacraigorApiJni.GetStatus();		  
		  assertThat("Start of Run Program, Get Status",MacraigorApiJni.StatusText(),is("Stopped"));
		  Expression = MacraigorApiJni.DownloadImage(LOAD_IMAGE_FILENAME, space, 4); /* image_type */
		  assertTrue("Download "+MacraigorApiJni.ErrorText(),Expression);
		  
		  long StartAddress = MacraigorApiJni.LoadImageStartsAt(LOAD_IMAGE_FILENAME);
				  
		  // The start address is looked up by the same file name that was downloaded, and it must
		  // not be -1 before the run uses it.
		  assertThat("Start Address for Run Program",StartAddress, is(not(-1L)));
	   
		  // The software breakpoint at main and the hardware breakpoint at exit both use number 0.
		  // The checks below tell them apart by the software flag, not by the number.
		  assertTrue("Setting software Breakpoint ",
				  MacraigorApiJni.SetSoftwareBreakpoint(0, space, BREAK_AT_MAIN_ADDRESS));

		  Expression = MacraigorApiJni.SetHardwareBreakpoint(0,BREAK_AT_EXIT_ADDRESS);
		  assertTrue("SetHardwareBreakpoint "+MacraigorApiJni.ErrorText(), Expression);

		  Expression = MacraigorApiJni.RunTargetFromAddress(StartAddress);
		  assertTrue("Run from start address "+MacraigorApiJni.ErrorText(),Expression);
		  // The do-while reads the status at least once and stops early as soon as the text is
		  // "Stopped", polling at most 1000 times. The 10-second timeout bounds the whole test.
		  int i = 1000;
		  do{
			  MacraigorApiJni.GetStatus();
			  i--;
		  } while((!"Stopped".equals(MacraigorApiJni.StatusText()))&&(i>0));
		  // Only "Running" is rejected here, so any other status text lets the test go on to read
		  // the PC.
		  assertThat("Program RUN test never stopped ...", MacraigorApiJni.StatusText(), is(not("Running")));
		  // The read's result is not asserted. CurrentAddress now holds the PC that the breakpoint
		  // match checks next.
		  MacraigorApiJni.ReadRegister(MacraigorApiJni.GetProgramCounterName(),CurrentAddress);
		  System.out.print("Processor stopped at Main : 0x" +
				  UnsignedNumber.LongToHexString(CurrentAddress[0])+"\n");
		  // BreakpointMatchesThisAddress reports through the two one-element arrays which
		  // breakpoint number matched the PC and whether it is a software breakpoint.
		  assertTrue("Program RUN missed software breakpoint at "+
				  UnsignedNumber.LongToHexString(BREAK_AT_MAIN_ADDRESS),
				  MacraigorApiJni.BreakpointMatchesThisAddress(CurrentAddress[0], BreakPointNumber, SWBreakPoint));
		  assertTrue("Program RUN Did not hit proper breakpoint", SWBreakPoint[0] && BreakPointNumber[0] == 0);

		  int[] memory_value = new int[1];
			
		  Expression = MacraigorApiJni.ReadMemory(VARIABLE_ADDRESS,space,memory_value);
		  
		  assertTrue("Read Memory "+MacraigorApiJni.ErrorText(),Expression);
		  // The variable must still be 0 at the stop at main.
		  assertThat("variable test",memory_value[0],is(0));

		  // Cleared before the step and the run, so the software breakpoint is no longer set when
		  // execution continues; the result is not asserted.
		  MacraigorApiJni.ClearSoftwareBreakpoint(0); 
			
		  long[] pc_cause_registers = new long[2];

		  Expression = MacraigorApiJni.SingleStep(1, pc_cause_registers);
		  assertTrue("Single Step "+MacraigorApiJni.ErrorText(),Expression);
			  // The PC after one step, in pc_cause_registers[0], must be above the main address
			  // saved in CurrentAddress[0].
			  assertTrue("Single Step did not take place", pc_cause_registers[0] > CurrentAddress[0]);

		  assertTrue("RunFromPC ", MacraigorApiJni.RunTargetFromPC()); //running from program counter
		  
		  // The status still reads "Stopped" from the stop at main, so it is refreshed first.
		  MacraigorApiJni.GetStatus();
		  // Polls at most 1000 more times, stopping as soon as the text reads "Stopped".
		  for(i=0;(i<1000)&&(!"Stopped".equals(MacraigorApiJni.StatusText()));i++)
		  {
			  MacraigorApiJni.GetStatus();
		  }
		  
		  assertThat("Program RUN test never stopped ...", MacraigorApiJni.StatusText(), is(not("Running")));

		  // CurrentAddress is overwritten with the PC at the second stop.
		  MacraigorApiJni.ReadRegister(MacraigorApiJni.GetProgramCounterName(),CurrentAddress);

		  assertTrue("Program RUN missed software breakpoint at "+
				  UnsignedNumber.LongToHexString(BREAK_AT_EXIT_ADDRESS),
				  MacraigorApiJni.BreakpointMatchesThisAddress(CurrentAddress[0], BreakPointNumber, SWBreakPoint));
			  // Passing requires breakpoint 0 without the software flag, which is the hardware
			  // breakpoint set at exit.
			  assertTrue("Program RUN Did not hit proper breakpoint, stopped at: 0x"+
					  UnsignedNumber.LongToHexString(CurrentAddress[0]),
					  !SWBreakPoint[0] && BreakPointNumber[0] == 0);
		  System.out.print("Processor stopped at Exit : 0x" +
				  UnsignedNumber.LongToHexString(CurrentAddress[0])+"\n");

		  // Removes the hardware breakpoint before SetupTarget and WriteThenReadMemory run. It is
		  // skipped if any assertion above fails.
		  MacraigorApiJni.ClearHardwareBreakpoint(0);
	  }  
}
