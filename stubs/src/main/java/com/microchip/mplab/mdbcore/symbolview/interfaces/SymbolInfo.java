// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.mdbcore.symbolview.interfaces;

import com.microchip.mplab.mdbcore.common.debug.CommonEnumerations.eNumericFormat;
import com.microchip.mplab.mdbcore.memory.VirtualMemory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A typed place in the target's data memory: a variable, a member, or what a pointer points at. */
public class SymbolInfo {

    /** A C type of the target: a number, a pointer (to a struct, or untyped) or a struct. */
    public static class Type {
        public int size;
        final boolean signed;
        final boolean pointer;
        final Type pointee;
        public final Map<String, Member> members = new LinkedHashMap<>();

        public Type(int size, boolean signed, boolean pointer, Type pointee) {
            this.size = size;
            this.signed = signed;
            this.pointer = pointer;
            this.pointee = pointee;
        }
    }

    public record Member(long offset, Type type) {
    }

    final String name;
    final long address;
    final Type type;
    final VirtualMemory memory;
    private long value;
    private eNumericFormat format = eNumericFormat.eFmtDec;

    public SymbolInfo(String name, long address, Type type, VirtualMemory memory) {
        this.name = name;
        this.address = address;
        this.type = type;
        this.memory = memory;
        read();
    }

    /** Reads the value as the target holds it now: little-endian, signed types sign-extended. */
    void read() {
        int size = Math.min(type.size, 8);
        byte[] bytes = new byte[size];
        memory.Read(address, size, bytes);
        value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        if (type.signed) {
            value = (value << (64 - 8 * size)) >> (64 - 8 * size);
        }
    }

    public String Name() {
        return name;
    }

    public long Address() {
        return address;
    }

    /** The members of a struct, or of the struct a pointer points at. */
    public List<SymbolInfo> getMembers() {
        Type struct = type.pointer ? type.pointee : type;
        long base = type.pointer ? value : address;
        List<SymbolInfo> members = new ArrayList<>();
        if (struct != null) {
            struct.members.forEach((member, m) -> members.add(new SymbolInfo(member, base + m.offset(), m.type(), memory)));
        }
        return members;
    }

    public int getMemberCount() {
        return getMembers().size();
    }

    public long getIntegalValue() {
        return value;
    }

    public long getIntegalValue(boolean refresh) {
        return value;
    }

    public int getDerivedIntrinsicSize() {
        return type.size;
    }

    public boolean isPointer() {
        return type.pointer;
    }

    public void setViewFormat(eNumericFormat format, boolean refresh) {
        this.format = format;
    }

    public String getViewValue() {
        return format == eNumericFormat.eFmtHex ? String.format("0x%x", value) : Long.toString(value);
    }
}
