/*
 * Collects the nodes of a singly linked kernel list from the debugger's symbol view. getList finds
 * the first node, then keeps calling getNextObject to follow a named link member. The walk stops
 * when a link is absent, zero or unreadable. Both methods resolve pointers with the same
 * SharedData provider and program counter.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.symbolview.exceptions.SymbolViewException;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolViewProvider;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.util.ArrayList;
import java.util.List;

class ListIterator {
    private static SharedData shared_data = SharedData.getSingletonObject();
    
    /**
     * Returns the node that the link member points to, with its value read, or null when the
     * member is absent, the link is zero or a SymbolViewException occurs; any null ends the list.
     */
    private static SymbolInfo getNextObject(SymbolInfo obj, String next_item_member) {

        final SymbolViewProvider provider = shared_data.getSymbolViewProvider();

        try {
            SymbolInfo list_tmp = Util.getChildMember(obj, next_item_member);
            if( list_tmp == null ) {
                return null;
            }
    
            provider.readValueInformation(list_tmp);
    
            if( list_tmp.getIntegalValue() == 0 ) {
                return null;
            }
            
            obj = provider.resolveNextLinkedPointerMember(list_tmp, shared_data.getPCCounter());
            provider.readValueInformation(obj);
        } catch (SymbolViewException ex) {
            return null;
        }
        
        return obj;
    }
    
    /**
     * With a null root, first_item_member names a global symbol that is taken as the head;
     * otherwise it names a member of root, and that pointer member is dereferenced.
     */
    static public List<SymbolInfo> getList(SymbolInfo root, String first_item_member, String next_item_member) {
        List<SymbolInfo> list = new ArrayList<SymbolInfo>();

        try {
            final SymbolViewProvider provider = shared_data.getSymbolViewProvider();

            SymbolInfo obj;
            if( root == null ) {
                obj = Util.getSymbolInfo(first_item_member);
            }
            else {
                obj = Util.getChildMember(root, first_item_member);
                obj = provider.resolveNextLinkedPointerMember(obj, shared_data.getPCCounter());
            }

            if( obj == null ) {
                return list;
            }

            provider.readValueInformation(obj);
            // A head whose value is zero or equals its own address yields an empty list.
            if( (obj.Address() == obj.getIntegalValue()) || (obj.getIntegalValue() == 0) ) {
                return list;
            }

            list.add(obj);

            obj = getNextObject(obj, next_item_member);
            while( obj != null ) {
                list.add(obj);
                obj = getNextObject(obj, next_item_member);
            }
        } catch( SymbolViewException ex ) {
            // A failure partway through returns the nodes gathered so far rather than an empty
            // list.
            return list;
        }
        
        return list;
    }    
}
