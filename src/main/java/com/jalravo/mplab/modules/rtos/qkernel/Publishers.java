/*
 * Reads the subscriber list of one publisher object directly from target RAM and adds one entry
 * per subscriber to the shared publisher map. A publisher with no subscribers gets a single
 * placeholder entry. Offsets are chosen by RAM word size, 2 bytes or otherwise 4. The method
 * returns the next free number so that the caller can keep numbering across publishers.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.common.debug.interfaces.ISymbol;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.util.Map;

class Publishers {

    private SharedData shared_data = SharedData.getSingletonObject();

    int handlePublisher(SymbolInfo publisher, int publisher_num) {

        Map<Integer, SharedData.PublisherInfo> publisher_map = shared_data.getPublisherMap();
        int word_size = Util.getRAMWordSize();

        // This is the offset of the subscriber-list head pointer inside the publisher object.
        long subscribers_offset = (word_size == 2 ? 8 : 16);
        long subscribers = Util.readRAMWord(publisher.getIntegalValue() + subscribers_offset);

        // offsets inside the link list
        int next_offset = (word_size == 2 ? 0 : 0);
        // Each list node is read as three native words: the next pointer, the object pointer and
        // the function pointer. That gives 6 bytes with 2-byte words and 12 bytes with 4-byte
        // words.
        int pobject_offset = (word_size == 2 ? 2 : 4);
        int pfun_offset = (word_size == 2 ? 4 : 8);
        int psub_size = (word_size == 2 ? 6 : 12);

        // offsets inside the object
        int type_offset = (word_size == 2 ? 6 : 12);
        int name_offset = (word_size == 2 ? 4 : 8);

        if (subscribers == 0) {
            SharedData.PublisherInfo pi = new SharedData.PublisherInfo();
            pi.publisher_name = Util.getStringMember(publisher, "pName");
            pi.subscriber = "<No Subscribers>";
            pi.id = publisher_num;
            // The post-increment stores the entry under the current number and then advances it.
            // For example, if publisher_num is 3 and there are no subscribers, key 3 is used and 4
            // is returned.
            publisher_map.put(publisher_num++, pi);
        }

        long subscriber = subscribers;
        while (subscriber != 0) {
            byte[] psub = Util.readData(subscriber, psub_size, ISymbol.eSymbolMemory.FILE_REGISTER);
            long next = Util.getNativeWord(psub, next_offset);
            long pobject = Util.getNativeWord(psub, pobject_offset);
            long pfun = Util.getNativeWord(psub, pfun_offset);
            String type_str;
            String name;
            // A nonzero object pointer marks a subscriber that is an object, labelled by the type
            // byte read from that object. A zero pointer marks a function subscriber, shown by its
            // function pointer.
            if (pobject != 0) {
                long type = Util.readRAMByte(pobject + type_offset);
                if (type == QKernel.xTYPE_QUE)
                    type_str = "Queue";
                else if (type == QKernel.xTYPE_PIP)
                    type_str = "Pipe";
                else
                    type_str = "<unknown type>";

                long name_addr = Util.readRAMWord(pobject + name_offset);
                name = Util.getString(name_addr);
                // If the name string cannot be read, a fixed placeholder is used in its place.
                if (name == null)
                    name = "<no name>";
            } else {
                type_str = "Function";
                name = Util.formatPointerString(pfun);
            }

            SharedData.PublisherInfo pi = new SharedData.PublisherInfo();
            pi.publisher_name = Util.getStringMember(publisher, "pName");
            pi.subscriber = type_str + " (" + name + ")";
            pi.id = publisher_num;
            // With publisher_num 3 and two subscribers, the entries are stored under keys 3 and 4,
            // and the method returns 5.
            publisher_map.put(publisher_num++, pi);

            // The walk stops when a node's next pointer is zero.
            subscriber = next;
        }

        return publisher_num;
    }
}
