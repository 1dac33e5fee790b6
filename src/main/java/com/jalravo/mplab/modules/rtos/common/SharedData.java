/*
 * Holds one shared object, created on the first getSingletonObject call. Plugin parts use it to
 * share the current MPLAB X assembly with its device details, a status label, the last program
 * counter value, and string maps for system and error values. It also holds one insertion-ordered
 * map per RTOS object kind, keyed by integer id. Nested plain classes carry the fields for each
 * kind. setAssembly must be called before the memory lookups, which read the assembly directly.
 * The maps are handed out by reference, so callers fill and read them in place.
 */
package com.jalravo.mplab.modules.rtos.common;

import com.microchip.crownking.mplabinfo.FamilyDefinitions;
import com.microchip.mplab.crownkingx.xPIC;
import com.microchip.mplab.mdbcore.assemblies.Assembly;
import com.microchip.mplab.mdbcore.common.debug.interfaces.ISymbol;
import com.microchip.mplab.mdbcore.memory.MemoryModel;
import com.microchip.mplab.mdbcore.memory.PhysicalMemory;
import com.microchip.mplab.mdbcore.memory.memorytypes.FileRegisters;
import com.microchip.mplab.mdbcore.memory.memorytypes.ProgramMemory;
import com.microchip.mplab.mdbcore.registerview.interfaces.RegisterViewProvider;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolViewProvider;
import com.microchip.mplab.mdbcore.translator.interfaces.ITranslator;
import com.jalravo.mplab.modules.rtos.DebugEventHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

/*!
  \brief This class provides a Singleton pattern to share data among other plugins 
*/
public class SharedData {
	/**
	 * Stored and returned exactly as given to setSymbolViewProvider; nothing else here assigns it.
	 */
	SymbolViewProvider m_symbolView; // Symbol View Provider
	RegisterViewProvider m_registerView; // Register View Provider
    
    
    // CLEAR - build status messages
    public enum eCLEAR {
        /**
         * clearDataItems clears both string maps for this value; for eCLEAR_ERRORS it clears only
         * the error map.
         */
        eCLEAR_ALL_ITEMS,
        eCLEAR_ERRORS
    };
	
    /**
     * String fields hold display text beside the raw numbers; findThread matches threads by
     * tcb_addr.
     */
    public static class ThreadInfo {
        public int id;
        public String name;
        public int priority;
        public String stack_str;
        public String used_time_str;
        public String event_flags;
        public String state;
        public String wait_on;
        public String timeout_str;
        public int stack; // Address of stack
        public long used_time; // clock ticks
        public long timeout_usec; // usec
        public long cycles; // instruction cycles
        public long tcb_addr; // mplab x address of the thread control block
    }
    
    /**
     * Messages order and print by id alone; id 7 sorts before 12 and shows as "7" in a table cell.
     */
    public static class MessageInfo implements Comparable<MessageInfo> {
        public int id;
        public String address;
        public String memory_type;
        public String msg_type;
        public String size_string;
        public int use_count;
        public byte []content;
        public String content_string;
        public int size;
	
		@Override public int compareTo(MessageInfo x) {
			return Integer.valueOf(this.id).compareTo(Integer.valueOf(x.id));
		}
		
		// Displays number only
		@Override public String toString() {
			return Integer.toString(this.id);
       	}

    }
    
	public static class MemoryPoolInfo {
		public int id;
		public String memory_type;
		public int block_size;
		public int total_blocks;
		public int free_blocks;
    }
    
	public static class TimerInfo {
		public int id;
		public String name;
		public String type;
		public String state;
		public String wait_time_string;
		public String timeout_string;
		public long wait_time_usec;
		public long timeout_usec;
    }
    
    /**
     * Common fields for the event set, mutex, semaphore and queue records: a name, the count of
     * waiting threads and their display strings.
     */
    public static class SynchronizationObject {
        public String name;
        public int num_waiting_threads;
        public List<String> thread_strings;
        public String first_thread;
    }
    
    public static class EventSetInfo extends SynchronizationObject {
        public int id;
        public String events_set; // 32bits in hex
		
		/**
		 * Prints only the id, so a table cell holding this object shows just the number.
		 */
		@Override public String toString() {
			return Integer.toString(this.id);
		}
    }

    public static class MutexInfo extends SynchronizationObject {
        public int id;
        public String owner; // thread id, 4byte address, or blank
		
		@Override public String toString() {
			return Integer.toString(this.id);
		}
    }

    public static class SemaphoreInfo extends SynchronizationObject {
        public int id;
        public int permits;
		
		@Override public String toString() {
			return Integer.toString(this.id);
		}
    }

    public static class QueueInfo extends SynchronizationObject {
        public int id;
        public int size;
        public int in_use;
        public String pointer_in;
        public String pointer_out;
		
		@Override public String toString() {
			return Integer.toString(this.id);
		}
    }
	
	public static class PipeInfo {
		public int id;
		public String name;
		public int block_size;
		public int max_blocks;
		public int entries;
    }
	
	public static class PublisherInfo {
		public int id;
		public String publisher_name;
		public String subscriber; // id
    }
	
	/**
	 * Keeps the first label it receives; later calls are ignored while a label is set, and the
	 * result is always true.
	 */
	public boolean setLabelObject(JLabel lblObj)
	{
		if(lblStatus == null) {
			lblStatus = lblObj;
		}		
		return true;
	}	
	
	/**
	 * Does nothing until setLabelObject has supplied a label.
	 */
	public void setStatusMessage(String msg) {
		if(lblStatus != null) {
			lblStatus.setText(msg);
		}
	}	

	public boolean setAssembly(Assembly assembly)
	{
		this.assembly = assembly;
		// Device fields are refreshed from the new assembly before the translator is looked up in
		// that same assembly.
		initMemory();
		
		// get the translator
		this.m_translator = this.assembly.getLookup().lookup(ITranslator.class);
		
		return true;
	}	
	
	/**
	 * Returns the translator found by the last setAssembly call, or null before then.
	 */
	public ITranslator getTranslator() {
		if(m_translator != null){
			return m_translator;
		}
		return null;
	}
	
	public boolean initMemory() {
		// Get the active project's device interface to talk with the attached device
        if (assembly instanceof Assembly) {
			// These fields change only when an assembly is set; otherwise they keep their previous
			// values.
			m_DeviceName = assembly.GetDeviceName();	// Get the device name from the assembly object
			m_Device = assembly.GetDevice();		// Get the XPIC device 
            m_FamilyID = m_Device.getFamilyCode();
			m_Family = m_Device.getFamily();
        }		
		return true;
	}
	
	public void setDebugEventHandler(DebugEventHandler lDbgEvtHandler){
		if(lDbgEvtHandler != null) {
			dbgEvtHandler = lDbgEvtHandler;	
		}
	}
	/**
	 * A repeated key replaces its value but keeps its original position in the map's order.
	 */
	public void setItemInSystemVarMap(String sKey, String sValue) {
		mapSystemVars.put(sKey, sValue);
	}
	public void setItemInErrorVarMap(String sKey, String sValue) {
		mapErrorVars.put(sKey, sValue);
	}
	
	public Map<String,String> getSystemVarMap(){
		return mapSystemVars;
	}
	
	public Map<Integer,ThreadInfo> getThreadMap()
	{
		return thread_map;
	}
	
	public Map<Integer,MessageInfo> getMessageMap() {
		return msg_map;
	}
	
	public Map<Integer,MemoryPoolInfo> getMemoryPoolMap() {
		return mem_pool_map;
	}
	
	public Map<Integer,TimerInfo> getTimerMap() {
		return timer_map;
	}
		
	public Map<Integer,EventSetInfo> getEventSetMap() {
		return event_map;
	}
	
	public Map<Integer,MutexInfo> getMutexMap() {
		return mutex_map;
	}
	public Map<Integer,SemaphoreInfo> getSemaphoreMap() {
		return semaphore_map;
	}
	public Map<Integer,QueueInfo> getQueueMap() {
		return queue_map;
	}
	public Map<Integer,PipeInfo> getPipeMap() {
		return pipe_map;
	}
	public Map<Integer,PublisherInfo> getPublisherMap() {
		return publisher_map;
	}
	
	public void setHeapString(String s) {
		heap_string = s;
	}
	
	public String getHeapString() {
		return heap_string;
	}
	
	public Map<String,String> getErrorVarMap() {
		return mapErrorVars;
	}
	
	/**
	 * Scans threads in insertion order and returns the first whose tcb_addr equals addr, or null
	 * when none match or the map is empty.
	 */
	public ThreadInfo findThread(long addr) {
		for(Map.Entry<Integer,ThreadInfo> entry : this.thread_map.entrySet()) {
			ThreadInfo ti = entry.getValue();
			if(ti.tcb_addr == addr) {
				return ti;
			}
		}
		return null;
	}

	public SymbolViewProvider getSymbolViewProvider(){
		return this.m_symbolView;
	}
	
	/**  Set Symbol View Provider
	 * @param symbolview
	 * @return True
	 */
	public boolean setSymbolViewProvider(SymbolViewProvider symbolview) {
		this.m_symbolView = symbolview;
		return true;
	}	

	public RegisterViewProvider getRegisterViewProvider(){
		return this.m_registerView;
	}
	
	/**  Set Register View Provider
	 * @param rvp
	 */
	public void setRegisterViewProvider(RegisterViewProvider rvp) {
		m_registerView = rvp;
	}	
	
	public FamilyDefinitions.Family GetFamily(){
		return m_Family;
	}
	
	public boolean isPIC32(){
		// False while no assembly has set the family, since null never equals PIC32.
		return m_Family == FamilyDefinitions.Family.PIC32;
	}
	
	
	public int getHardwareMemorySize(ISymbol.eSymbolMemory symMemory){
		
		// -1 is returned for any memory kind other than PROGRAM and FILE_REGISTER.
		int retSize = -1;
		
		if(symMemory == ISymbol.eSymbolMemory.PROGRAM){
			MemoryModel ProgramMem = 
				  (MemoryModel)this.assembly.getLookup().lookup(ProgramMemory.class);
			retSize = ProgramMem.WordSize();		
		}
		else if (symMemory == ISymbol.eSymbolMemory.FILE_REGISTER) {
	      MemoryModel FileRegisterMem = (MemoryModel)this.assembly.getLookup().lookup(FileRegisters.class);
	      retSize = FileRegisterMem.WordSize();
	    }
		return retSize;
	}
	
	public MemoryModel getMemoryModel(ISymbol.eSymbolMemory symMemory){
		Class<?> cMemory = null;
		MemoryModel Mem = null;
		
		if(symMemory == ISymbol.eSymbolMemory.PROGRAM){
			cMemory = ProgramMemory.class;
		}
		else if(symMemory == ISymbol.eSymbolMemory.FILE_REGISTER || symMemory == ISymbol.eSymbolMemory.IFILE_REGISTER){
			cMemory = FileRegisters.class;
		}
		else {
			cMemory = FileRegisters.class;
		}
		
		Mem = (MemoryModel)this.assembly.getLookup().lookup(cMemory);

		return Mem;
	}
	
	public PhysicalMemory getMemory(Class<?> cMemory){
		MemoryModel Mem = null;
		PhysicalMemory physicalmemory = null;
		
		// Returns null when the assembly has no memory of the requested class.
		if((Mem = (MemoryModel)this.assembly.getLookup().lookup(cMemory)) != null){
			physicalmemory = Mem.GetPhysicalMemory();
		}
		
		return physicalmemory;
	}
	
	/**
	 * The value is stored as given; getPCCounter returns 0 until this is first called.
	 */
	public boolean setPCCounter( long pIPC ){
		mIPC = pIPC;
		return true;
	}
	
	public long getPCCounter(){
		return mIPC;
	}
	
	/**
	 * Any other value, including null, clears nothing; the result is always true.
	 */
	public boolean clearDataItems(eCLEAR eclear){
		if(eclear == eCLEAR.eCLEAR_ERRORS){
			mapErrorVars.clear();
		}
		else if(eclear == eCLEAR.eCLEAR_ALL_ITEMS){
			mapSystemVars.clear();
			mapErrorVars.clear();
		}
		return true;
	}
    
    /**
     * Returns the text after the first "0x", or failing that the first "0X"; "val=0x1F" gives
     * "1F", "0X20" gives "20", and "1F" is returned unchanged.
     */
    public static String getHexValueFromHexString(String sValue){
        String sRetString = new String(); 
        
        if(sValue.indexOf("0x") != -1){
            sRetString = sValue.substring(sValue.indexOf("0x")+2);
        }
        else if(sValue.indexOf("0X") != -1){
            sRetString = sValue.substring(sValue.indexOf("0X")+2);
        }
        else{
            sRetString = sValue;
        }
        return sRetString;
    }
	
	public boolean setActiveProjectName(String projName) {
		mActiveProjectName = projName;
		return true;
	}
	public String getActiveProjectName() {
		// An unset or null name reads back as "None", and that text is then stored.
		if(mActiveProjectName == null) {
			mActiveProjectName = "None";
		}
		return mActiveProjectName;
	}
	
	/**
	 * Private so the only way to get an instance is through getSingletonObject.
	 */
	private SharedData() { 
		//Used to avoid other classes from creating new instance
		this.assembly = null;
	}
	
	public static SharedData getSingletonObject() {
		if(ref == null) {
			//its a first time call and hence object is not yet created 
			ref = new SharedData();
		}
		return ref;
	}

	/**
	 * Refusing to clone keeps a single instance.
	 */
	@Override public Object clone()throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	private static SharedData ref;
	DebugEventHandler dbgEvtHandler = null;
	private long mIPC = 0;
	private Assembly assembly;
	
	public xPIC m_Device;
	public long m_FamilyID;
	public FamilyDefinitions.Family m_Family;
	public String m_DeviceName = null;
	
	/**
	 * Linked maps keep insertion order, so views that walk them list entries in the order they
	 * were added.
	 */
	private Map<String,String> mapSystemVars = new LinkedHashMap<>();
	private Map<String,String> mapErrorVars = new LinkedHashMap<>();
    
    
    private Map<Integer,ThreadInfo> thread_map = new LinkedHashMap<>();
    private Map<Integer,MessageInfo> msg_map = new LinkedHashMap<>();
    private Map<Integer,MemoryPoolInfo> mem_pool_map = new LinkedHashMap<>();
    private Map<Integer,TimerInfo> timer_map = new LinkedHashMap<>();
    private Map<Integer,EventSetInfo> event_map = new LinkedHashMap<>();
    private Map<Integer,MutexInfo> mutex_map = new LinkedHashMap<>();
    private Map<Integer,SemaphoreInfo> semaphore_map = new LinkedHashMap<>();
    private Map<Integer,QueueInfo> queue_map = new LinkedHashMap<>();
    private Map<Integer,PipeInfo> pipe_map = new LinkedHashMap<>();
    private Map<Integer,PublisherInfo> publisher_map = new LinkedHashMap<>();
    
    /**
     * Starts empty instead of null, so getHeapString returns "" before setHeapString is called.
     */
    String heap_string = "";
	
	private ITranslator m_translator = null;
	private JLabel lblStatus = null;
	
	private String mActiveProjectName = null;
	
}
