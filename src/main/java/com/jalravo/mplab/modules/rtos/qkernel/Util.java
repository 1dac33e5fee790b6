package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.common.debug.CommonEnumerations.eNumericFormat;
import com.microchip.mplab.mdbcore.common.debug.interfaces.ISymbol.eSymbolMemory;
import com.microchip.mplab.mdbcore.memory.MemoryModel;
import com.microchip.mplab.mdbcore.memory.VirtualMemory;
import com.microchip.mplab.mdbcore.registerview.exceptions.RegisterViewException;
import com.microchip.mplab.mdbcore.registerview.interfaces.RegisterViewProvider;
import com.microchip.mplab.mdbcore.registerview.interfaces.SFRField;
import com.microchip.mplab.mdbcore.registerview.interfaces.SFRegister;
import com.microchip.mplab.mdbcore.symbolview.exceptions.SymbolViewException;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolViewProvider;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.util.Vector;

class Util {

  /**
   * The singleton is fetched once, when the class loads, and shared by every method.
   */
  static private SharedData shared_data = SharedData.getSingletonObject();

  /**
   * Return a symbol info handle
   * @param symbol_name is the symbol in the debug project
   * @return A SymbolInfo handle.
   */
  static SymbolInfo getSymbolInfo(String symbol_name) {
    SymbolInfo si = null;
    SymbolViewProvider provider = shared_data.getSymbolViewProvider();
    try {
      // This lookup resolves against the current program counter, while the other lookups here
      // pass 0.
      si = provider.resolve(symbol_name, shared_data.getPCCounter(), false);
    } catch (SymbolViewException e) {
      // A failed lookup returns null, so callers must check before use.
      return null;
    }
    return si;
  }

  /**
   * Get the member symbols of a struct
   * @param si The struct
   * @param member_name The Member name
   * @return The member symbol info
   */
  static SymbolInfo getChildMember(SymbolInfo si, String member_name) {
    // The first member with an equal name is returned, or null if there is none. si must not be
    // null.
    for (SymbolInfo member_info : si.getMembers()) {
      if (member_info.Name().equals(member_name)) {
        return member_info;
      }
    }
    return null;
  }

  /**
   * Get the value of a symbol
   * @param si - A symbol info handle
   * @param member_name Member of that symbol variable
   * @return String value or an error string
   */
  static String getMemberDisplayValue(SymbolInfo si, String member_name) {
    SymbolViewProvider provider = shared_data.getSymbolViewProvider();
    try {
      SymbolInfo member = getChildMember(si, member_name);
      if (member == null) {
        // Error text is returned in place of a value, so callers cannot tell the two apart by
        // type.
        return "Member does not exist";
      }
      provider.readValueInformation(member);
      return member.getViewValue();
    } catch (SymbolViewException e) {
      return "<unable to resolve>";
    }
  }

  /**
   * Get a string value of a symbol
   * @param symbol_name is the string form of the symbol 
   * @param format is the format of the value.
   * @return String value or an error string
   */
  static String getDisplayValue(String symbol_name,
      eNumericFormat format) {
    try {
      SymbolViewProvider provider = shared_data.getSymbolViewProvider();
      SymbolInfo sInfo = provider.resolve(symbol_name, 0, false);
      // The view format is set before the value is read.
      sInfo.setViewFormat(format, true);
      provider.readValueInformation(sInfo);
      return sInfo.getViewValue();
    } catch (SymbolViewException e) {
      return "<unable to resolve>";
    }
  }

  /**
   * Get a string value of a symbol
   * @param symbol_name is the string form of the symbol 
   * @return String value or an error string
   */
  static String getDisplayValue(String symbol_name) {
    // Decimal is the default format.
    return getDisplayValue(symbol_name,
        eNumericFormat.eFmtDec);
  }

  /**
   * Get a a whole value of a symbol
   * @param symbol_name is the string form of the symbol 
   * @return a long value or Long.MIN_VALUE if an error
   */
  static long getLongValue(String symbol_name) {
    try {
      SymbolViewProvider provider = shared_data.getSymbolViewProvider();
      SymbolInfo sInfo = provider.resolve(symbol_name, 0, false);
      provider.readValueInformation(sInfo);
      return sInfo.getIntegalValue(true);
    } catch (SymbolViewException e) {
      // Long.MIN_VALUE is the error value for all long reads in this class.
      return Long.MIN_VALUE;
    }
  }

  /**
   * Get a a whole value of a symbol
   * @param struct_info - A symbol info handle
   * @param member_name Member of that symbol variable
   * @return a long value or Long.MIN_VALUE if an error
   */
  static long getMemberLongValue(SymbolInfo struct_info, String member_name) {
    try {
      SymbolViewProvider provider = shared_data.getSymbolViewProvider();
      SymbolInfo sInfo = getChildMember(struct_info, member_name);
      if (sInfo == null) {
        // A missing member gives the same Long.MIN_VALUE as a read failure.
        return Long.MIN_VALUE;
      }
      provider.readValueInformation(sInfo);
      return sInfo.getIntegalValue(true);
    } catch (SymbolViewException e) {
      return Long.MIN_VALUE;
    }
  }

  /**
   * Return a member in a symbol
   * @param var_name Name of a RTOS global symbol string
   * @param member_name Member of that symbol variable
   * @return a symbol information handle
   */
  static SymbolInfo getMemberSymbolInfo(String var_name, 
      String member_name) {
    SymbolViewProvider provider = shared_data.getSymbolViewProvider();
    try {
      SymbolInfo var_info = provider.resolve(var_name, 0, false);
      // A negative member count, or a lookup that throws, both give null.
      if (var_info.getMemberCount() < 0) {
        return null;
      }
      for (SymbolInfo member_info : var_info.getMembers()) {
        if (member_info.Name().equals(member_name)) {
          return member_info;
        }
      }
    } catch (SymbolViewException e) {
    }
    return null;
  }

  /**
   * Return a member address 
   * @param si A symbol info handle
   * @param member_name  Member in that symbol in that struct
   * @return the address of a member 
   */
  static long getMemberAddress(SymbolInfo si, String member_name) {
    SymbolInfo info = getChildMember(si, member_name);
    if (info == null) {
      // -1 marks a missing member.
      return -1;
    } else {
      return info.Address();
    }
  }

  /**
   * Return a member address 
   * @param var_name A symbol string
   * @param member_name  Member in that symbol in that struct
   * @return the address of a member 
   */
  static long getMemberAddress(String var_name, String member_name) {
    SymbolInfo info = getMemberSymbolInfo(var_name, member_name);
    if (info == null) {
      return -1;
    } else {
      return info.Address();
    }
  }

  /**
   * Return a symbol's pointer value as an address
   * @param si A symbol info handle
   * @param member_name  Member in that symbol in that struct
   * @return the address of where the pointer is pointing
   */
  static long getPointerAddress(SymbolInfo si, String member_name) {
    SymbolInfo info = getChildMember(si, member_name);
    if (info == null) {
      return -1;
    }
    // -1 is returned both when the member is missing and when it is not a pointer.
    if (info.isPointer()) {
      return info.getIntegalValue();
    } else {
      return -1;
    }
  }

  /**
   * Return an SFR's value 
   * @param var_name An SFR name knows to provider
   * @return A value of an SFR
   */
  static long getSFRValue(String var_name) {
    RegisterViewProvider rvp = shared_data.getRegisterViewProvider();
    try {
      SFRegister sfr = rvp.resolve(var_name);
      // A name the provider does not know gives Long.MIN_VALUE, the same as a thrown
      // RegisterViewException.
      if (sfr == null) {
        return Long.MIN_VALUE;
      } else {
        rvp.readSFRValue(sfr, false);
        return sfr.getCurrentValue();
      }
    } catch (RegisterViewException e) {
    }
    return Long.MIN_VALUE;
  }

  /**
   * Use to get the value of a SFR that has mulitple fields 
   * @param var_name An SFR name knows to provider
   * @param member_name The name of the field in the sfr
   */
  static long getSFRFieldValue(String var_name, String member_name) {
    RegisterViewProvider rvp = shared_data.getRegisterViewProvider();
    try {
      SFRegister sfr = rvp.resolve(var_name);
      if (sfr == null) {
        return Long.MIN_VALUE;
      } else {
        rvp.readSFRValue(sfr, false);
        Vector<SFRField> fields = sfr.getFields();
        for (SFRField f : fields) {
          if (f.getMnemonic().equals(member_name)) {
            // The field is masked and then shifted down to bit 0. A register value of 0x00F0 with
            // mask 0x0030 and LSB 4 gives 3. An unknown field name falls through to
            // Long.MIN_VALUE.
            long val =  sfr.getCurrentValue() & f.getMask();
            val >>= (int) f.getLSB();
            return val;
          }
        }
      }
    } catch (RegisterViewException e) {
    }
    return Long.MIN_VALUE;
  }

  /**
   * Calculate the bytes used in the RAM
   * @param base_addr Start address
   * @return Number of bytes used
   */
  static long calcStackUsed(long base_addr, int size) {
    // size must not be negative or the array allocation throws.
    byte[] buf = new byte[size];
    MemoryModel mm = shared_data
        .getMemoryModel(eSymbolMemory.FILE_REGISTER);
    VirtualMemory vm = mm.GetVirtualMemory();
    vm.RefreshFromTarget(base_addr, size);
    vm.Read(base_addr, size, buf); 
    int used_size;
    // Unused stack bytes hold 0xFF; on PIC32 the stack grows down from the
    // end of the block, otherwise it grows up from the start.
    if (shared_data.isPIC32()) {
    int n;
    // A byte read as -1 is 0xFF. For a size of 8 whose first 3 bytes are 0xFF, the result is 5. A
    // block that is all 0xFF gives 0 on either branch.
    for (n = 0; n < size && buf[n] == -1;  n++);
    used_size = size - n;
    } else {
    int n;
    for (n = size - 1; n >= 0 && buf[n] == -1;  n--);
    used_size = n + 1;
    }
    return used_size;

  }

  /** 
   * Get a string from a Pic24 program space  
   * @param addr String address
   * @return String on null term
   */
  public static String getStringPic24(long addr) {
    // Addresses with bit 15 set are read from program memory with that bit cleared, so 0x8123
    // reads from 0x0123. All other addresses are read from data memory. Both reads stop after 32
    // characters.
    if ((addr & 0x8000) != 0) {
      return readStringPic24(addr ^ 0x8000,
          32,
          eSymbolMemory.PROGRAM);
    } else {    
      return readStringPic24(addr,
          32,
          eSymbolMemory.FILE_REGISTER);
    }
  }

  /** 
   * Get a string from a Pic32 program space  
   * @param addr String address
   * @return String on null term
   */
  public static String getStringPic32(long addr) {
    eSymbolMemory mem_model = eSymbolMemory.PROGRAM;
    // Addresses in 0x7F000000-0x9CFFFFFF and 0xA0000000-0xBCFFFFFF are read from data memory, and
    // every other address from program memory.
    if (addr >= 0x7f000000L && addr < 0x9D000000L) {
      mem_model = eSymbolMemory.FILE_REGISTER;
    }
    if (addr >= 0xa0000000L && addr < 0xBD000000L) {
      mem_model = eSymbolMemory.FILE_REGISTER;
    }
    return readStringPic32(addr,
        32,
        mem_model);
  }

  /** 
   * Get a string from program space  
   * @param addr String address
   * @return String on null term
   */
  public static String getString(long addr) {
    // PIC32 and other parts use different address maps and string layouts.
    if (shared_data.isPIC32()) {
      return getStringPic32(addr);
    } else {
      return getStringPic24(addr);
    }
  }

  /** 
   * Get a string from a variable in the TCB 
   * @param tcb_name is the name of a tcb
   * @return String on null term
   */
  public static String getThreadName(String tcb_name) {
    SymbolInfo var_info = getSymbolInfo(tcb_name);
    if (var_info == null) { 
      return "<unable to resolve " + tcb_name + ">";
    }
    for (SymbolInfo member_info : var_info.getMembers()) {
      // Only a pointer member named pName is used. A pName that is not a pointer gives the
      // unresolved text.
      if (member_info.Name().equals("pName")
          && member_info.isPointer()) {
        long addr = member_info.getIntegalValue();
        return getString(addr);
      }
    }
    return "<unable to resolve>";
  }

  /** 
   * Get a string from a variable in the TCB 
   * @param var_info is a symbol info handle
   * @param member is name of member that is an address to a string
   * @return String on null term
   */
  public static String getStringMember(SymbolInfo var_info,
      String member) {
    for (SymbolInfo member_info : var_info.getMembers()) {
      // The member must be a pointer; a non-pointer member with the same name is reported as not
      // existing.
      if (member_info.Name().equals(member)
          && member_info.isPointer()) {
        long addr = member_info.getIntegalValue();
        return getString(addr);
      }
    }
    return "<member " + member + " does not exist>";
  }

  /** 
   * Get a value in memory 
   * @param base_addr Address to read
   * @param size Number of bytes
   * @return an value read from memory
   */
  static long readValue(long base_addr, int size) {
    byte[] buf = new byte[size];
    long val = 0;
    MemoryModel mm = shared_data
        .getMemoryModel(eSymbolMemory.FILE_REGISTER);
    VirtualMemory vm = mm.GetVirtualMemory();
    // The range is refreshed from the target first so that the Read returns current values.
    vm.RefreshFromTarget(base_addr, size);
    vm.Read(base_addr, size, buf);    
    for (int i = 0; i < size; i++) {
      // Bytes are combined little-endian, so {0x34, 0x12} gives 0x1234. Only sizes up to 8 fit in
      // the long result.
      val += unsignedByte(buf[i]) * (1L<<(8*i));
    }
    return val;
  }  

  /**
   * Read RAM word for where native word lenght is
   * @param base_addr Start address
   * @return DWORD or WORD 
   */
  static long readRAMWord(long base_addr) {
    MemoryModel mm = shared_data
        .getMemoryModel(eSymbolMemory.FILE_REGISTER);
    VirtualMemory vm = mm.GetVirtualMemory();
    // Only one RAM word is refreshed before ReadWord.
    vm.RefreshFromTarget(base_addr, getRAMWordSize());
    return vm.ReadWord(base_addr);
  }

  /**
   * Read a byte of type .ram word for where native word length is
   * @param base_addr Start address
   * @return byte 
   */
  static byte  readRAMByte(long base_addr) {
    byte[] buf = readData(base_addr, 1, 
        eSymbolMemory.FILE_REGISTER);
    return buf[0];
  }

  /**
   * Read 32 bit word
   * @param base_addr Start address
   * @return 32bit word 
   */
  static long read32BitRAMWord(long base_addr) {
    byte[] buf = readData(base_addr, 4, 
        eSymbolMemory.FILE_REGISTER);
    return get32BitWord(buf,0);
  }

  /**
   * Read 16 bit word
   * @param base_addr Start address
   * @return 16bit word 
   */
  static int read16BitRAMWord(long base_addr) {
    byte[] buf = readData(base_addr, 2, 
        eSymbolMemory.FILE_REGISTER);
    return get16BitWord(buf,0);
  }

  /**
   * Read a block data
   * @param base_addr Start address
   * @param size bytes to read
   * @param mem_model RAM or PROGRAM memory 
   * @return a byte array 
   */
  static byte[] readData(long base_addr, int size, eSymbolMemory mem_model ) {
    byte[] buf = new byte[size];
    MemoryModel mm = shared_data
        .getMemoryModel(mem_model);
    VirtualMemory vm = mm.GetVirtualMemory();
    vm.RefreshFromTarget(base_addr, size);
    vm.Read(base_addr, size, buf);    
    return buf;
  }  

  /**
   * Read string from memeory
   * @param base_addr Start address
   * @param max_size maximum size to read to find a null
   * @param mem_model RAM or PROGRAM memory 
   * @return Sting for that variable 
   */
  static String readStringPic24(long base_addr, int max_size,
      eSymbolMemory mem_model) {
    int start = 0; 
    // For program memory the read window is doubled, so 32 characters need 64 bytes. An odd
    // address is moved down one byte and reading starts at index 1, which keeps the four-byte
    // groups aligned.
    if (mem_model == eSymbolMemory.PROGRAM) {
      max_size = max_size * 2;
      if (base_addr % 2 == 1) {
        max_size++;
        base_addr--;
        start = 1;
      }
    }
    byte[] buf = new byte[max_size];
    StringBuffer str = new StringBuffer();
    MemoryModel mm = shared_data
        .getMemoryModel(mem_model);
    VirtualMemory vm = mm.GetVirtualMemory();
    vm.RefreshFromTarget(base_addr, max_size);
    vm.Read(base_addr, max_size, buf);
    // In program memory only two of every four bytes are taken: after an odd index the loop jumps
    // ahead, so indexes 0,1,4,5,8,9 are read, and with start 1 it reads 1,4,5,8,9.
    for (int i = start; i < max_size;  i++) {
      if (buf[i] == 0) {
        break;
      }
      str.append((char)buf[i]);
      if (mem_model == eSymbolMemory.PROGRAM && i%2 == 1) {
        i = i + 2;
      }
    }
    return str.toString();
  }

  /**
   * Read string from memeory
   * @param base_addr Start address
   * @param max_size maximum size to read to find a null
   * @param mem_model RAM or PROGRAM memory 
   * @return Sting for that variable 
   */
  static String readStringPic32(long base_addr, int max_size,
      eSymbolMemory mem_model) {
    int start = 0; 
    byte[] buf = new byte[max_size];
    StringBuffer str = new StringBuffer();
    MemoryModel mm = shared_data
        .getMemoryModel(mem_model);
    VirtualMemory vm = mm.GetVirtualMemory();
    vm.RefreshFromTarget(base_addr, max_size);
    vm.Read(base_addr, max_size, buf);
    // Bytes are copied one per character up to a zero byte. If there is no zero within max_size,
    // all max_size bytes are returned.
    for (int i = start; i < max_size;  i++) {
      if (buf[i] == 0) {
        break;
      }
      str.append((char)buf[i]);
    }
    return str.toString();
  }
  /**
   * Get the unsigned value of a byte
   * @param b Byte to convert to an unsigned integer
   * @return Unsigned integer value of the byte
   */
  public final static int unsignedByte(byte b) {
    // The mask turns a signed byte into 0..255, so (byte)0xFF gives 255, not -1.
    return b&0xFF;
  }

  /**
   * Get the integer value of a 16 bit unsigned number
   * @param mem Byte array from which to extract the word
   * @param offset Offset into the mem array
   * @return Integer value of the word
   */
  public static int get16BitWord(byte[] mem, int offset) {
    // Little-endian: {0x34, 0x12} gives 0x1234, always in the range 0..65535.
    return unsignedByte(mem[offset + 0]) + unsignedByte(mem[offset + 1]) * 256;
  }

  /**
   * Extract a 32-bit unsigned value from an array
   * @param mem Byte array from which to extract the value
   * @param offset Offset into the mem array
   * @return Long value of the 32-bit value
   */
  public static long get32BitWord(byte[] mem, int offset) {
    // The multipliers are long, so a high byte of 0x80 or more stays positive: {0,0,0,0x80} gives
    // 2147483648.
    return unsignedByte(mem[offset + 0]) + unsignedByte(mem[offset + 1]) * 256L +
        unsignedByte(mem[offset + 2]) * 65536L + unsignedByte(mem[offset +3]) * 16777216L;
  }

  /**
   * Extract a native word size value from a array
   * @param mem Byte array from which to extract the value
   * @param offset Offset into the mem array
   * @return Integer or long value of the 16 or 32-bit value as appropriate
   */
  public static long getNativeWord(byte[] mem, int offset) {
    int word_size = getRAMWordSize();

    // A RAM word size of 2 reads 16 bits; any other size reads 32 bits.
    if (word_size == 2) {
      return get16BitWord(mem, offset);
    } else {
      return get32BitWord(mem, offset);
    }
  }

  /**
   * Return the word size on RAM
   * @return number of MAUs for RAM 
   */
  static public int getRAMWordSize() {
    // The value is the hardware size of file-register memory, which getNativeWord and readRAMWord
    // use as the word width.
    return shared_data.getHardwareMemorySize(eSymbolMemory.FILE_REGISTER);
  }

  /**
   * Read the current value of the timer selected by qvTimer
   * @return long
   */
  static long getTimer() {
    long timer_val;
    long timer = getLongValue("qvTimer") ;
    // When qvTimer is 0 the result is 0 and no register is read.
    if (timer != 0) {
      if (shared_data.isPIC32()) {
        String timer_reg = String.format("TMR%d", timer);
        timer_val = getSFRValue(timer_reg);
      }
      else {
        // On non-PIC32 parts the value combines the low timer with the hold register of the next
        // timer. A qvTimer of 2 gives TMR2 + (TMR3HLD << 16).
        String timer_low_reg = String.format("TMR%d", timer);
        String timer_high_reg = String.format("TMR%dHLD", timer+1);
        timer_val = getSFRValue(timer_low_reg);
        timer_val += getSFRValue(timer_high_reg)<<16;
      }
    }
    else {
      timer_val = 0;
    }
    return timer_val;
  }

  /**
   * Test whether a bit is set in a value.
   * @param value - Value to test
   * @param bit - bit to test
   * @return true/false based on state of tested bit
   */
  public static boolean testBit(long value, int bit)
  {
    return (value & (1<<bit)) != 0;
  }  

  /**
   * Mask a single bit of a value.
   * @param value - Value to test
   * @param bit - bit to test
   * @return the value with all other bits cleared
   */
  public static long testBitVal(long value, int bit)
  {
    return value & (1<<bit);
  }  

  /**
   * Convert a bit value into a string
   * @param value to change in bit
   * @return string of the low 16 bits in groups of four
   */
  static public String bitString(long value) {
    // Only bits 15..0 are shown, so 0x00A5 gives "0000.0000.1010.0101".
    return String.format("%d%d%d%d.%d%d%d%d.%d%d%d%d.%d%d%d%d",
        testBit(value, 15) ? 1 : 0,
        testBit(value, 14) ? 1 : 0,
        testBit(value, 13) ? 1 : 0,
        testBit(value, 12) ? 1 : 0,
        testBit(value, 11) ? 1 : 0,
        testBit(value, 10) ? 1 : 0,
        testBit(value, 9) ? 1 : 0,
        testBit(value, 8) ? 1 : 0,
        testBit(value, 7) ? 1 : 0,
        testBit(value, 6) ? 1 : 0,
        testBit(value, 5) ? 1 : 0,
        testBit(value, 4) ? 1 : 0,
        testBit(value, 3) ? 1 : 0,
        testBit(value, 2) ? 1 : 0,
        testBit(value, 1) ? 1 : 0,
        testBit(value, 0) ? 1 : 0
        );
  }

  static public String  formatPointerString(long pointer) {
    if (shared_data.isPIC32()) {
      // The width is a minimum, not a cut-off: 0x1A gives "0x001a" on non-PIC32 parts, and wider
      // values print in full.
      return String.format("0x%08x", pointer);
    } else {
      return String.format("0x%04x", pointer);
    } 
  }
}
