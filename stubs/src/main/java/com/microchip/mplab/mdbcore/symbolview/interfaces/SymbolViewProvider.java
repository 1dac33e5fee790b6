// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.mdbcore.symbolview.interfaces;

import com.microchip.mplab.mdbcore.memory.VirtualMemory;
import com.microchip.mplab.mdbcore.symbolview.exceptions.SymbolViewException;

import java.util.HashMap;
import java.util.Map;

/** Resolves the target's global symbols and expressions on them: name, a.b, a->b and chains of them. */
public class SymbolViewProvider {

    private final Map<String, SymbolInfo> symbols = new HashMap<>();

    public void define(String name, long address, SymbolInfo.Type type, VirtualMemory memory) {
        symbols.put(name, new SymbolInfo(name, address, type, memory));
    }

    public SymbolInfo resolve(String expression, long pc, boolean b) throws SymbolViewException {
        String[] names = expression.split("\\.|->");
        SymbolInfo symbol = symbols.get(names[0]);
        if (symbol == null) {
            throw new SymbolViewException("Unknown symbol " + names[0]);
        }
        symbol = new SymbolInfo(symbol.name, symbol.address, symbol.type, symbol.memory);
        for (int i = 1; i < names.length; i++) {
            symbol = member(symbol, names[i]);
        }
        return symbol;
    }

    private static SymbolInfo member(SymbolInfo symbol, String name) throws SymbolViewException {
        for (SymbolInfo member : symbol.getMembers()) {
            if (member.Name().equals(name)) {
                return member;
            }
        }
        throw new SymbolViewException(symbol.Name() + " has no member " + name);
    }

    public void readValueInformation(SymbolInfo symbol) throws SymbolViewException {
        symbol.read();
    }

    /** The struct that a pointer points at, seen as the pointer: its members are the pointee's. */
    public SymbolInfo resolveNextLinkedPointerMember(SymbolInfo pointer, long pc) throws SymbolViewException {
        if (!pointer.isPointer()) {
            throw new SymbolViewException(pointer.Name() + " is not a pointer");
        }
        pointer.read();
        return pointer;
    }
}
