// Stand-in for MPLAB X's project and debug session: a simulated target read from a text file.
// The target file holds one item a line ('#' starts a comment, numbers decimal or 0x-hex):
//   device NAME PIC24|PIC32            first: the device, its RAM word and pointer size (2 or 4)
//   pc N                               what the debugger reports as PC at a halt
//   struct NAME SIZE                   a struct type; the member lines that follow are its
//   member NAME OFFSET TYPE
//   var NAME ADDR TYPE [VALUE | MEMBER=VALUE ...]    a global symbol in data memory
//   at ADDR STRUCT MEMBER=VALUE ...     an unnamed struct instance in data memory
//   text ADDR STRING                    a NUL-terminated string in data memory
//   ram ADDR HEXBYTES... / rom ADDR HEXBYTES...     raw bytes in data / program memory
//   sfr NAME VALUE FIELD:MASK:LSB ...   a special function register
// Types: u8 u16 u32 s8 s16 s32, ptr, ptr:STRUCT, or a STRUCT embedded (its members set by dotted names).
package mplabhost;

import com.microchip.crownking.mplabinfo.FamilyDefinitions.Family;
import com.microchip.mplab.crownkingx.xPIC;
import com.microchip.mplab.mdbcore.assemblies.Assembly;
import com.microchip.mplab.mdbcore.assemblies.AssemblyProvider;
import com.microchip.mplab.mdbcore.debugger.Debugger;
import com.microchip.mplab.mdbcore.memory.VirtualMemory;
import com.microchip.mplab.mdbcore.memory.memorytypes.FileRegisters;
import com.microchip.mplab.mdbcore.memory.memorytypes.ProgramMemory;
import com.microchip.mplab.mdbcore.registerview.interfaces.RegisterViewProvider;
import com.microchip.mplab.mdbcore.registerview.interfaces.SFRField;
import com.microchip.mplab.mdbcore.registerview.interfaces.SFRegister;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolViewProvider;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/** An MPLAB X project whose debug session runs on the target that a target file describes. */
public class SimulatedTarget implements Project, ProjectInformation {

    private final Path file;
    private final Map<String, SymbolInfo.Type> structs = new HashMap<>();
    private final SymbolViewProvider symbols = new SymbolViewProvider();
    private final RegisterViewProvider registers = new RegisterViewProvider();
    private VirtualMemory data;
    private VirtualMemory program;
    private String deviceName;
    private int wordSize;
    private Family family;
    private long pc;
    public final Debugger debugger;
    private final Lookup lookup;

    public SimulatedTarget(Path file) throws IOException {
        this.file = file;
        List<String> lines = Files.readAllLines(file);
        SymbolInfo.Type struct = null;
        for (int n = 0; n < lines.size(); n++) {
            String[] item = lines.get(n).replaceAll("#.*", "").trim().split("\\s+");
            try {
                switch (item[0]) {
                    case "" -> { }
                    case "device" -> {
                        deviceName = item[1];
                        family = Family.valueOf(item[2]);
                        wordSize = family == Family.PIC32 ? 4 : 2;
                        data = new VirtualMemory(wordSize);
                        program = new VirtualMemory(wordSize);
                    }
                    case "pc" -> pc = number(item[1]);
                    case "struct" -> {
                        struct = struct(item[1]);
                        struct.size = (int) number(item[2]);
                    }
                    case "member" -> struct.members.put(item[1], new SymbolInfo.Member(number(item[2]), type(item[3])));
                    case "var" -> {
                        symbols.define(item[1], number(item[2]), type(item[3]), data);
                        write(number(item[2]), type(item[3]), Arrays.copyOfRange(item, 4, item.length));
                    }
                    case "at" -> write(number(item[1]), struct(item[2]), Arrays.copyOfRange(item, 3, item.length));
                    case "text" -> data.Write(number(item[1]), (String.join(" ", Arrays.copyOfRange(item, 2, item.length)) + "\0").getBytes());
                    case "ram", "rom" -> {
                        byte[] bytes = new byte[item.length - 2];
                        for (int i = 0; i < bytes.length; i++) {
                            bytes[i] = (byte) Integer.parseInt(item[i + 2], 16);
                        }
                        (item[0].equals("ram") ? data : program).Write(number(item[1]), bytes);
                    }
                    case "sfr" -> {
                        Vector<SFRField> fields = new Vector<>();
                        for (int i = 3; i < item.length; i++) {
                            String[] field = item[i].split(":");
                            fields.add(new SFRField(field[0], number(field[1]), number(field[2])));
                        }
                        registers.define(new SFRegister(item[1], number(item[2]), fields));
                    }
                    default -> throw new IllegalArgumentException("unknown item " + item[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + ":" + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        debugger = new Debugger(pc);
        Assembly assembly = new Assembly(deviceName, new xPIC(family),
                Lookups.fixed(debugger, symbols, registers, new FileRegisters(data), new ProgramMemory(program)));
        lookup = Lookups.fixed(new AssemblyProvider(assembly), this);
    }

    private static long number(String text) {
        return Long.decode(text);
    }

    private SymbolInfo.Type struct(String name) {
        return structs.computeIfAbsent(name, s -> new SymbolInfo.Type(0, false, false, null));
    }

    private SymbolInfo.Type type(String name) {
        if (name.matches("[us](8|16|32)")) {
            return new SymbolInfo.Type(Integer.parseInt(name.substring(1)) / 8, name.startsWith("s"), false, null);
        }
        if (name.startsWith("ptr")) {
            return new SymbolInfo.Type(wordSize, false, true, name.startsWith("ptr:") ? struct(name.substring(4)) : null);
        }
        return struct(name);
    }

    /** Writes VALUE over the whole of a TYPE at ADDR, or MEMBER=VALUE (a dotted MEMBER inside an embedded struct) */
    private void write(long address, SymbolInfo.Type type, String[] values) {
        for (String value : values) {
            long at = address;
            SymbolInfo.Type place = type;
            String[] setting = value.split("=");
            if (setting.length == 2) {
                for (String name : setting[0].split("\\.")) {
                    SymbolInfo.Member member = place.members.get(name);
                    if (member == null) {
                        throw new IllegalArgumentException("no member " + name);
                    }
                    at += member.offset();
                    place = member.type();
                }
            }
            long number = number(setting[setting.length - 1]);
            byte[] bytes = new byte[place.size];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (number >> (8 * i));
            }
            data.Write(at, bytes);
        }
    }

    @Override
    public FileObject getProjectDirectory() {
        return FileUtil.toFileObject(file.toAbsolutePath().getParent().toFile());
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    @Override
    public String getName() {
        return file.getFileName().toString();
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public Project getProject() {
        return this;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }
}
