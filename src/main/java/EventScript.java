/*
 * Loads event tables from byte data and runs their command lists against the running Game.
 * loadScript and readBlock parse primary tables (read once from "x3.evt") and secondary tables
 * (from a caller's buffer) into item lists. readCommands parses a table of four-byte commands.
 * updateSlots and activateSlot pick items whose conditions pass under the current phase, and
 * handleEvent then starts a command list. step runs that list one command per call, using state,
 * cursor, commandIndex and busy. Flag state sits in static arrays shared by every instance. Text
 * comes from resources via loadStrings and getText.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * eventFlags and groupFlags are static, so every instance shares them, and each constructor call
 * replaces both arrays.
 */
public final class EventScript {
    /**
     * Sets up stepping only when matchEvent stored a commandIndex: state 1 with cursor 0 makes the
     * next step calls start at the first command of that list. A kind 5 arg runs its list at once
     * inside matchEvent and returns false, so state and cursor are left alone in that case.
     */
    public final void handleEvent(Item item) {
        if (this.matchEvent(item)) {
            this.state = 1;
            this.hasPending = true;
            this.cursor = 0;
        }
    }

    /**
     * Only args whose kind equals the current phase are considered, and the first match wins. Kind
     * 2 also needs p1 to equal Game.instance.player.stage, and kind 5 needs p2 to equal channel.
     * A failed extra test breaks only out of the switch, so the next arg is tried. Returns true
     * only when commandIndex was set for a script to start.
     */
    public final boolean matchEvent(Item item) {
        // The low nibble of argCount is the arg count. The high nibble only tells readBlock
        // whether an extra byte follows. With zero args, args stays null, and this loop never
        // reads it.
        int i = 0;
        while (i < (item.argCount & 0xF)) {
            // phase is 7 after reset and after updateSlots, and the switch has no case 7, so no
            // arg is selected then.
            if (this.phase == item.args[i].kind) {
                switch (item.args[i].kind) {
                    case 0: 
                    case 1: 
                        // value is not parsed by readBlock. loadScript writes it from the raw
                        // buffer, and here it is the row of commandTable to step through.
                        this.commandIndex = item.args[i].value;
                        return true;
                    case 2: {
                        if (item.args[i].p1 != Game.instance.player.stage) break;
                        this.commandIndex = item.args[i].value;
                        return true;
                    }
                    case 3: 
                    case 4: 
                    case 6: {
                        this.commandIndex = item.args[i].value;
                        return true;
                    }
                    case 5: {
                        // Both sides are masked to their low byte. channel is only nonzero after
                        // updateSlots with type 5.
                        if ((item.args[i].p2 & 0xFF) != (this.channel & 0xFF)) break;
                        // runCommands only applies flag commands and stops at the end command,
                        // where it calls reset and resetChannel. That nested updateSlots call
                        // rescans every table before this method returns.
                        this.runCommands(item.args[i].value);
                        return false;
                    }
                }
            }
            ++i;
        }
        return false;
    }

    /**
     * slot is 1-based. The cell's frame bit 0x80 selects primaryBlocks, otherwise
     * secondaryBlocks, and its table field picks the list. With no selectable item currentSlot
     * becomes -1.
     */
    public final void activateSlot(byte slot) {
        ItemList list;
        // The cell index is slot - 1 after an unsigned read, so slot must be 1 or more. Slot 3,
        // for example, reads cells[2].
        if ((Game.instance.map.cells[(slot & 0xFF) - 1].frame & 0x80) == 128) {
            list = this.primaryBlocks[Game.instance.map.cells[(slot & 0xFF) - 1].table];
        } else {
            list = this.secondaryBlocks[Game.instance.map.cells[(slot & 0xFF) - 1].table];
        }
        // The same choice of item is made for every cell in updateSlots, so both paths judge a
        // slot by one item.
        Item item = list.lastSelectable();
        if (item != null) {
            // The item is tested and applied even when it started nothing. currentSlot is still
            // set below, because later commands read it.
            boolean passes = this.checkConditions(item);
            this.applyEvent(item, passes);
            // step commands 0x32 and 0x60 read currentSlot - 1 as a cell index, so this keeps the
            // 1-based value.
            this.currentSlot = slot;
        } else {
            this.currentSlot = -1;
        }
    }

    /**
     * readBlock gives the flag bits their meaning. 0x80 carries refA, 0x40 carries refB and 0x20
     * carries a group index in value. 0x10 only marks a skipped byte in the data.
     */
    public final boolean checkConditions(Item item) {
        boolean passes = false;
        // An item with none of the high four flag bits never passes. An item with only 0x10 set
        // passes with no test at all.
        if ((item.flags & 0xF0) > 0) {
            passes = true;
        }
        // With bit 0x80, bit 8 picks the flag state that is needed. If bit 8 is clear,
        // eventFlags[refA] must be false. If bit 8 is set, it must be true. Example: flags 0x88
        // with eventFlags[refA] true gives false == true, so the test is passed.
        if ((item.flags & 0x80) > 0 && (item.flags & 8) <= 0 == EventScript.eventFlags[item.refA & 0xFF]) {
            return false;
        }
        // Same rule for refB, with bit 4 choosing the flag state it needs.
        if ((item.flags & 0x40) > 0 && (item.flags & 4) <= 0 == EventScript.eventFlags[item.refB & 0xFF]) {
            return false;
        }
        // value is used here as an index into groupFlags, so it must lie in 0-9.
        if ((item.flags & 0x20) > 0 && !this.isGroupEnabled(item.value)) {
            return false;
        }
        return passes;
    }

    /**
     * Primary blocks stay cached. Only the per-call secondary tables and the command table are
     * dropped.
     */
    public final void clearTables() {
        this.commandTable = null;
        this.secondaryBlocks = null;
    }

    /**
     * Only items that passed their conditions reach handleEvent, which can still start nothing if
     * no arg matches the phase.
     */
    public final void applyEvent(Item item, boolean passes) {
        if (passes) {
            this.handleEvent(item);
        }
    }

    /**
     * Any index outside 0-5 falls back to 0. lang 4, for example, gives "/evtxt_de_utf.txt", which
     * loadStrings opens next.
     */
    public static final void setLanguage(int lang) {
        String[] codes = {"en", "fr", "it", "es", "de", "cs"};
        if (lang < 0 || lang >= codes.length) {
            lang = 0;
        }
        EventScript.resourcePath = new StringBuffer().append("/evtxt_").append(codes[lang]).append("_utf.txt").toString();
    }

    /**
     * An identity map of 175 entries, so getText(n) returns texts[n] directly. loadStrings
     * replaces it with a map for one scene.
     */
    public final void initIndexMap() {
        this.indexMap = new int[175];
        int i = 0;
        while (i < 175) {
            this.indexMap[i] = i;
            ++i;
        }
    }

    /**
     * The shared text arrays load once. Every call then rebuilds textCodes and indexMap for the
     * scene picked by name.
     */
    public final void loadStrings(String name) {
        DataInputStream data;
        InputStream in;
        int n;
        // A missing language falls back to index 0, so resourcePath is never null when opened
        // below.
        if (EventScript.resourcePath == null) {
            EventScript.setLanguage(0);
        }
        // textData and texts are only read while textData is null. An IOException is caught and
        // ignored, and the arrays keep whatever was assigned before it.
        if (this.textData == null) {
            try {
                // two-byte big-endian length, then one skipped byte
                in = this.getClass().getResourceAsStream("/evtxt.dat");
                int length = in.read() << 8;
                length += in.read() & 0xFF;
                in.read();
                // readFully fills exactly length bytes, or throws EOFException, which the catch
                // below also takes.
                this.textData = new byte[length];
                new DataInputStream(in).readFully(this.textData);
                in.close();
                // Exactly 175 UTF strings are read, matching the size initIndexMap uses. Each is
                // uppercased and then laid out with layout(120).
                this.texts = new StyledText[175];
                in = this.getClass().getResourceAsStream(EventScript.resourcePath);
                data = new DataInputStream(in);
                n = 0;
                while (n < 175) {
                    this.texts[n] = new StyledText(data.readUTF().toUpperCase());
                    this.texts[n].layout(120);
                    ++n;
                }
                data.close();
            }
            catch (IOException e) {}
        }
        // name must have decimal digits at positions 4 and 6. The first picks a group by summing
        // Game.instance.scenesPerChapter up to it, the second an entry inside it. Example:
        // scenesPerChapter starting {3, 4} with digits 2 and 1 gives header index 3 + 4 + 1 = 8.
        // textData[8] and textData[9] are then the start and end of a pair range, so values 10
        // and 14 read four pairs from byte 20.
        int first = 0;
        int chapter = name.charAt(4) - 48;
        int scene = name.charAt(6) - 48;
        n = 0;
        while (n < chapter) {
            first += Game.instance.scenesPerChapter[n++];
        }
        int header = first + scene;
        // Both header bytes are masked to 0-255, so range ends above 127 still read as positive.
        int end = this.textData[header + 1] & 0xFF;
        int start = this.textData[header] & 0xFF;
        int count = end - start;
        // indexMap is replaced here, so from now on getText takes scene-local ids, and entry i
        // points into texts.
        this.textCodes = new byte[count];
        this.indexMap = new int[count];
        // entries are stored as (code, text index) byte pairs
        int at = (this.textData[header] & 0xFF) << 1;
        int i = 0;
        while (i < count) {
            // textCodes[i] and indexMap[i] come from the same pair, so equal indexes describe one
            // entry.
            this.textCodes[i] = this.textData[at++];
            this.indexMap[i] = this.textData[at++] & 0xFF;
            ++i;
        }
    }

    /**
     * Returns null rather than throwing for an id outside indexMap, or for a mapped index outside
     * texts. Example: with indexMap {12, 40}, getText(1) returns texts[40] and getText(2) returns
     * null.
     */
    public final StyledText getText(int textId) {
        if (textId < 0 || textId >= this.indexMap.length) {
            return null;
        }
        if (this.indexMap[textId] < 0 || this.indexMap[textId] >= this.texts.length) {
            return null;
        }
        return this.texts[this.indexMap[textId]];
    }

    /**
     * Clearing loaded makes the next loadScript read and parse "x3.evt" again.
     */
    public final void releaseBlocks() {
        this.primaryBlocks = null;
        this.loaded = false;
        System.gc();
    }

    /**
     * Frees what loadScript and readCommands built for one call. The primary blocks stay.
     */
    public final void releaseCommands() {
        this.secondaryBlocks = null;
        this.commandTable = null;
        System.gc();
    }

    /**
     * Primary blocks are read from "x3.evt" only on the first call after construction or
     * releaseBlocks. Secondary blocks are rebuilt from raw at start on every call. Returns the
     * offset just past the arg values.
     */
    public final int loadScript(int start, byte[] raw) {
        int t;
        int offset = 0;
        // The primary tables are parsed from the start of the "x3.evt" bytes: one count byte, then
        // blocks in readBlock format.
        if (!this.loaded) {
            this.scriptBytes = GameCanvas.instance.spriteLoader.readResource("x3.evt");
            this.primaryCount = this.scriptBytes[offset++];
            this.primaryBlocks = new ItemList[this.primaryCount];
            t = 0;
            while (t < this.primaryCount) {
                this.primaryBlocks[t] = new ItemList();
                // readBlock returns the offset just past its block, so each block starts where the
                // previous one ended.
                offset = this.readBlock(this.scriptBytes, offset, this.primaryBlocks[t]);
                ++t;
            }
            this.loaded = true;
            // Only the parsed lists are kept after this, and the resource bytes are released.
            this.scriptBytes = null;
            System.gc();
        }
        // Parsing of raw always starts at start, apart from the primary data. Example: start 10
        // reads the secondary table count from raw[10].
        offset = start;
        this.secondaryCount = raw[offset++];
        this.secondaryBlocks = new ItemList[this.secondaryCount];
        t = 0;
        while (t < this.secondaryCount) {
            this.secondaryBlocks[t] = new ItemList();
            offset = this.readBlock(raw, offset, this.secondaryBlocks[t]);
            ++t;
        }
        // After the secondary blocks, raw holds one value byte per arg: primary tables first,
        // then secondary, in table, item, arg order. This overwrites the values of the cached
        // primary args on every call, so the byte count here must match the argCount nibbles of
        // both sets.
        t = 0;
        while (t < this.primaryCount) {
            int i = 0;
            while (i < this.primaryBlocks[t].count) {
                int a = 0;
                while (a < (this.primaryBlocks[t].items[i].argCount & 0xF)) {
                    this.primaryBlocks[t].items[i].args[a].value = raw[offset++];
                    ++a;
                }
                ++i;
            }
            ++t;
        }
        t = 0;
        while (t < this.secondaryCount) {
            int i = 0;
            while (i < this.secondaryBlocks[t].count) {
                int a = 0;
                while (a < (this.secondaryBlocks[t].items[i].argCount & 0xF)) {
                    this.secondaryBlocks[t].items[i].args[a].value = raw[offset++];
                    ++a;
                }
                ++i;
            }
            ++t;
        }
        // Points just past the last value byte, so a caller can go on reading raw from here.
        return offset;
    }

    /**
     * Item layout: a flags byte, then refA if 0x80, refB if 0x40, value if 0x20, and one skipped
     * byte if 0x10. Then comes argCount, whose high nibble 4 or 5 adds an extra byte. Each arg is
     * a kind byte, plus p1 for kind 2 or p2 for kind 5. Example: 0xA0, 7, 3, 0x41, 9, 2, 5 gives
     * refA 7, value 3, extra 9 and one kind 2 arg with p1 5, using 7 bytes. Arg values are not in
     * this data; loadScript fills them.
     */
    public final int readBlock(byte[] raw, int offset, ItemList list) {
        // The count byte sets both the array size and the loop bound. Every slot is filled, so
        // items has no null entries here.
        list.count = raw[offset++];
        list.items = new Item[list.count];
        int i = 0;
        while (i < list.count) {
            list.items[i] = new Item();
            list.items[i].flags = raw[offset++];
            if ((list.items[i].flags & 0x80) > 0) {
                list.items[i].refA = raw[offset++];
            }
            if ((list.items[i].flags & 0x40) > 0) {
                list.items[i].refB = raw[offset++];
            }
            if ((list.items[i].flags & 0x20) > 0) {
                list.items[i].value = raw[offset++];
            }
            if ((list.items[i].flags & 0x10) > 0) {
                ++offset;
            }
            // argCount is kept whole. The rest of the code masks it with 0xF for the arg count.
            list.items[i].argCount = raw[offset++];
            switch ((list.items[i].argCount & 0xF0) >> 4) {
                case 4: {
                    list.items[i].extra = raw[offset++];
                    break;
                }
                case 5: {
                    list.items[i].extra = raw[offset++];
                }
            }
            if ((list.items[i].argCount & 0xF) > 0) {
                list.items[i].args = new Arg[list.items[i].argCount & 0xF];
                int a = 0;
                while (a < (list.items[i].argCount & 0xF)) {
                    list.items[i].args[a] = new Arg();
                    // Kinds other than 2 and 5 take no parameter byte. p1 and p2 stay 0 for them.
                    list.items[i].args[a].kind = raw[offset++];
                    switch (list.items[i].args[a].kind) {
                        case 2: {
                            list.items[i].args[a].p1 = raw[offset++];
                            break;
                        }
                        case 5: {
                            list.items[i].args[a].p2 = raw[offset++];
                        }
                    }
                    ++a;
                }
            }
            ++i;
        }
        return offset;
    }

    /**
     * The format is one list count, then for each list a command count and its commands. Each
     * command is stored as four bytes: the opcode in [0] and operands in [1]-[3]. The opcode's
     * high nibble picks how many operand bytes follow and where they go, and operands not read
     * stay 0. Every high nibble value has a case, and subcodes with no case read no operands.
     */
    public final int readCommands(int offset, byte[] raw) {
        int count;
        byte lists = raw[offset++];
        this.commandTable = new byte[lists][][];
        int n = 0;
        while (n < lists) {
            // A zero or negative count still gets one zeroed entry, so the row exists. The loop
            // below reads no commands for it, since i < count is false at once.
            if ((count = raw[offset++]) <= 0) {
                this.commandTable[n] = new byte[1][4];
            } else {
                this.commandTable[n] = new byte[count][4];
            }
            int i = 0;
            while (i < count) {
                this.commandTable[n][i][0] = raw[offset++];
                // case 0 stores the text id that step passes to showText. 192 is the end command
                // and takes no operand. 16 copies its low nibble into [1] without using a byte.
                switch (this.commandTable[n][i][0] & 0xF0) {
                    case 0: {
                        this.commandTable[n][i][1] = raw[offset++];
                        break;
                    }
                    case 192: {
                        break;
                    }
                    case 16: {
                        this.commandTable[n][i][1] = (byte)(this.commandTable[n][i][0] & 0xF);
                        break;
                    }
                    case 32: {
                        switch (this.commandTable[n][i][0] & 0xF) {
                            case 0: {
                                this.commandTable[n][i][1] = raw[offset++];
                                break;
                            }
                            case 2: {
                                break;
                            }
                            case 5: 
                            case 6: {
                                break;
                            }
                            case 1: {
                                // One byte is split: the top two bits go into [1] and the low six
                                // into [2]. Example: 0xC5 gives [1] = 3 and [2] = 5.
                                this.commandTable[n][i][1] = (byte)((raw[offset] & 0xC0) >> 6);
                                this.commandTable[n][i][2] = (byte)(raw[offset] & 0x3F);
                                ++offset;
                                break;
                            }
                            case 4: {
                                this.commandTable[n][i][1] = raw[offset++];
                                break;
                            }
                            case 3: {
                                // The low seven bits go into [1] and the high bit into [3]. The
                                // next byte goes into [2]. step reads [3] > 0 as a choice of
                                // offsets 8 and 4.
                                this.commandTable[n][i][1] = (byte)(raw[offset] & 0x7F);
                                this.commandTable[n][i][3] = (byte)((raw[offset++] & 0x80) >> 7);
                                this.commandTable[n][i][2] = raw[offset++];
                            }
                        }
                        break;
                    }
                    case 48: {
                        switch (this.commandTable[n][i][0] & 0xF) {
                            case 0: {
                                // For the 0x30 group, [3] holds a cell index, which step uses to
                                // reach map.cells.
                                this.commandTable[n][i][3] = raw[offset++];
                                this.commandTable[n][i][1] = raw[offset++];
                                break;
                            }
                            case 5: 
                            case 7: {
                                break;
                            }
                            case 4: {
                                this.commandTable[n][i][3] = raw[offset++];
                                break;
                            }
                            case 2: 
                            case 3: {
                                break;
                            }
                            case 1: {
                                this.commandTable[n][i][3] = raw[offset++];
                                this.commandTable[n][i][1] = (byte)((raw[offset] & 0xC0) >> 6);
                                this.commandTable[n][i][2] = (byte)(raw[offset++] & 0x3F);
                                break;
                            }
                            case 6: {
                                this.commandTable[n][i][3] = raw[offset++];
                                this.commandTable[n][i][1] = raw[offset++];
                                this.commandTable[n][i][2] = raw[offset++];
                            }
                        }
                        break;
                    }
                    // A flag command: [1] is the flag index and [2] is the opcode's low nibble.
                    // Example: 0x41, 0x12 later sets flag 18 to true, since [2] = 1 is nonzero.
                    case 64: {
                        this.commandTable[n][i][1] = raw[offset++];
                        this.commandTable[n][i][2] = (byte)(this.commandTable[n][i][0] & 0xF);
                        break;
                    }
                    case 80: {
                        break;
                    }
                    case 112: {
                        this.commandTable[n][i][1] = raw[offset++];
                        break;
                    }
                    case 224: {
                        this.commandTable[n][i][1] = raw[offset++];
                        break;
                    }
                    case 144: {
                        this.commandTable[n][i][1] = raw[offset++];
                        break;
                    }
                    case 208: {
                        this.commandTable[n][i][1] = raw[offset++];
                        this.commandTable[n][i][2] = raw[offset++];
                        break;
                    }
                    // In step, [1] is the scene to load, and [2] and [3] are the entry x and y.
                    case 128: {
                        this.commandTable[n][i][1] = raw[offset++];
                        this.commandTable[n][i][2] = raw[offset++];
                        this.commandTable[n][i][3] = raw[offset++];
                        break;
                    }
                    case 240: {
                        switch (this.commandTable[n][i][0] & 0xF) {
                            case 2: {
                                this.commandTable[n][i][1] = raw[offset++];
                                this.commandTable[n][i][2] = raw[offset++];
                                this.commandTable[n][i][3] = raw[offset++];
                                break;
                            }
                            case 1: {
                                this.commandTable[n][i][1] = raw[offset++];
                                break;
                            }
                            case 0: {
                                break;
                            }
                            case 4: {
                                this.commandTable[n][i][1] = raw[offset++];
                                this.commandTable[n][i][2] = raw[offset++];
                                break;
                            }
                            case 3: {
                                this.commandTable[n][i][1] = raw[offset++];
                                this.commandTable[n][i][2] = raw[offset++];
                                break;
                            }
                        }
                        break;
                    }
                    case 96: {
                        this.commandTable[n][i][1] = raw[offset++];
                        break;
                    }
                    case 160: {
                        switch (this.commandTable[n][i][0] & 0xF) {
                            case 1: {
                                this.commandTable[n][i][1] = raw[offset++];
                                break;
                            }
                            case 0: {
                                this.commandTable[n][i][1] = raw[offset++];
                            }
                        }
                        break;
                    }
                    case 176: {
                        switch (this.commandTable[n][i][0] & 0xF) {
                            case 2: 
                            case 3: {
                                break;
                            }
                            case 1: {
                                break;
                            }
                            case 0: {
                                break;
                            }
                            case 4: {
                                this.commandTable[n][i][1] = raw[offset++];
                                this.commandTable[n][i][2] = raw[offset++];
                                this.commandTable[n][i][3] = raw[offset++];
                            }
                        }
                    }
                }
                ++i;
            }
            ++n;
        }
        // Offset just past the last command of the last list.
        return offset;
    }

    /**
     * Skips every command except 0x40 flag sets and the 0xC0 end. It loops until an end command is
     * found, so each list passed here must contain one.
     */
    public final void runCommands(int list) {
        int i = 0;
        // only flag commands are applied; runs until an end command
        while (true) {
            // The end command calls reset and then resetChannel, which rescans every table in
            // phase 3.
            switch (this.commandTable[list][i][0] & 0xF0) {
                case 64: {
                    EventScript.eventFlags[this.commandTable[list][i][1] & 0xFF] = this.commandTable[list][i][2] != 0;
                    break;
                }
                case 192: {
                    this.reset();
                    this.resetChannel();
                    return;
                }
            }
            ++i;
        }
    }

    /**
     * Dispatches the command at cursor of list commandIndex once. busy then blocks further
     * dispatch until advance clears it. Commands that call advance move on within the same call.
     * The others leave busy set, so later calls do nothing until advance is called from outside.
     */
    public final void step() {
        if (!this.busy) {
            this.busy = true;
            // The high nibble picks the command group and the low nibble the subcode, as
            // readCommands parsed them.
            switch (this.commandTable[this.commandIndex][this.cursor][0] & 0xF0) {
                case 176: {
                    switch (this.commandTable[this.commandIndex][this.cursor][0] & 0xF) {
                        case 1: {
                            Game.instance.setPanel((byte)3, (byte)2);
                            break;
                        }
                        case 0: {
                            Game.instance.camera.requestAdvance();
                            Game.instance.camera.setShake(true, (byte)5);
                            break;
                        }
                        case 2: {
                            Game.instance.showPanel((byte)1);
                            break;
                        }
                        case 3: {
                            Game.instance.showPanel((byte)2);
                            break;
                        }
                        case 4: {
                            // The operand order differs from storage order: [2] and [3] come first
                            // and [1] last.
                            Game.instance.placeCell(this.commandTable[this.commandIndex][this.cursor][2], this.commandTable[this.commandIndex][this.cursor][3], this.commandTable[this.commandIndex][this.cursor][1]);
                        }
                    }
                    break;
                }
                case 240: {
                    switch (this.commandTable[this.commandIndex][this.cursor][0] & 0xF) {
                        case 0: {
                            Game.instance.camera.requestAdvance();
                            Game.instance.camera.setAction((byte)1, (byte)0);
                            break;
                        }
                        case 1: {
                            Game.instance.camera.requestAdvance();
                            // The operand is offset by one, so operand 0 is not the same as
                            // subcode 0's action 0. Example: operand 2 gives setAction(1, 3).
                            Game.instance.camera.setAction((byte)1, (byte)(this.commandTable[this.commandIndex][this.cursor][1] + 1));
                            break;
                        }
                        case 2: {
                            Game.instance.camera.requestAdvance();
                            Game.instance.camera.state = 2;
                            Game.instance.camera.setMotion(this.commandTable[this.commandIndex][this.cursor][1], this.commandTable[this.commandIndex][this.cursor][2], this.commandTable[this.commandIndex][this.cursor][3]);
                            break;
                        }
                        case 3: {
                            Game.instance.camera.requestAdvance();
                            Game.instance.camera.state = 3;
                            Game.instance.camera.setPosition(this.commandTable[this.commandIndex][this.cursor][1], this.commandTable[this.commandIndex][this.cursor][2], (byte)0, (byte)0);
                            break;
                        }
                        case 4: {
                            Game.instance.camera.requestAdvance();
                            Game.instance.camera.state = 4;
                            Game.instance.camera.setPosition(this.commandTable[this.commandIndex][this.cursor][1], this.commandTable[this.commandIndex][this.cursor][2], (byte)0, (byte)0);
                            break;
                        }
                        case 5: {
                            Game.instance.finishScene();
                        }
                    }
                    break;
                }
                case 48: {
                    switch (this.commandTable[this.commandIndex][this.cursor][0] & 0xF) {
                        case 0: {
                            // [3] selects the cell, and that cell's unitIndex selects the unit
                            // that plays animation [1].
                            Game.instance.units[Game.instance.map.cells[this.commandTable[this.commandIndex][this.cursor][3] & 0xFF].unitIndex].queueAnimation(this.commandTable[this.commandIndex][this.cursor][1]);
                            break;
                        }
                        case 6: {
                            // The high bit of [1] gives offsets 8 and 4, and its low seven bits
                            // are the first coordinate. Example: [1] = 0x85 places at 5 with
                            // offsets 8 and 4.
                            byte subX = (byte)((this.commandTable[this.commandIndex][this.cursor][1] & 0x80) > 0 ? 8 : 0);
                            byte subY = (byte)((this.commandTable[this.commandIndex][this.cursor][1] & 0x80) > 0 ? 4 : 0);
                            Game.instance.map.cells[this.commandTable[this.commandIndex][this.cursor][3] & 0xFF].setBounds((byte)(this.commandTable[this.commandIndex][this.cursor][1] & 0x7F), this.commandTable[this.commandIndex][this.cursor][2], subX, subY);
                            this.advance();
                            break;
                        }
                        case 7: {
                            Game.instance.player.setMotion((byte)5, 0, (byte)0);
                            break;
                        }
                        case 5: {
                            this.toggled = !this.toggled;
                            this.advance();
                            break;
                        }
                        case 4: {
                            Game.instance.map.cells[this.commandTable[this.commandIndex][this.cursor][3] & 0xFF].dirty = true;
                            this.advance();
                            break;
                        }
                        case 3: {
                            this.advance();
                            break;
                        }
                        case 2: {
                            // currentSlot is restored after beginWalk, so the kind check below
                            // reads the same 1-based slot.
                            byte slot = this.currentSlot;
                            Game.instance.map.cells[(this.currentSlot & 0xFF) - 1].beginWalk();
                            this.currentSlot = slot;
                            if (Game.instance.player.targetBlocked && Game.instance.map.cells[(this.currentSlot & 0xFF) - 1].kind == 3) {
                                Game.instance.player.setMotion((byte)32, 0, (byte)0);
                            } else {
                                Game.instance.player.setMotion((byte)4, 0, (byte)0);
                            }
                            Game.instance.player.targetBlocked = false;
                            break;
                        }
                        case 1: {
                            // A cell of kind 5 does not move. Instead its unit pauses with the
                            // same two operands.
                            if (Game.instance.map.cells[this.commandTable[this.commandIndex][this.cursor][3] & 0xFF].kind != 5) {
                                Game.instance.map.cells[this.commandTable[this.commandIndex][this.cursor][3] & 0xFF].startMove(this.commandTable[this.commandIndex][this.cursor][1], this.commandTable[this.commandIndex][this.cursor][2]);
                                break;
                            }
                            Game.instance.units[Game.instance.map.cells[this.commandTable[this.commandIndex][this.cursor][3] & 0xFF].unitIndex].pauseFor(this.commandTable[this.commandIndex][this.cursor][1], this.commandTable[this.commandIndex][this.cursor][2]);
                        }
                    }
                    break;
                }
                case 32: {
                    switch (this.commandTable[this.commandIndex][this.cursor][0] & 0xF) {
                        case 1: {
                            Game.instance.player.setMotion((byte)36, this.commandTable[this.commandIndex][this.cursor][2], this.commandTable[this.commandIndex][this.cursor][1]);
                            break;
                        }
                        case 3: {
                            // [3] holds the high bit split off by readCommands, so 1 gives offsets
                            // 8 and 4 and 0 gives none.
                            byte subX = (byte)(this.commandTable[this.commandIndex][this.cursor][3] > 0 ? 8 : 0);
                            byte subY = (byte)(this.commandTable[this.commandIndex][this.cursor][3] > 0 ? 4 : 0);
                            Game.instance.player.setBounds(this.commandTable[this.commandIndex][this.cursor][1], this.commandTable[this.commandIndex][this.cursor][2], subX, subY);
                            Game.instance.camera.requestAdvance();
                            Game.instance.camera.setAction((byte)1, (byte)0);
                            break;
                        }
                        case 0: {
                            // The motion id is the operand plus 35. Example: operand 2 gives
                            // motion 37 in the player's current direction.
                            Game.instance.player.setMotion((byte)(this.commandTable[this.commandIndex][this.cursor][1] + 35), 0, Game.instance.player.direction);
                            break;
                        }
                        case 4: {
                            Game.instance.player.setAnimRow(this.commandTable[this.commandIndex][this.cursor][1]);
                            this.advance();
                            break;
                        }
                        case 5: {
                            Game.instance.player.setMotion((byte)32, 0, (byte)0);
                            break;
                        }
                        case 6: {
                            Game.instance.player.setMotion((byte)33, 0, (byte)0);
                            break;
                        }
                        case 2: {
                            Game.instance.player.dirty = true;
                            this.advance();
                        }
                    }
                    break;
                }
                case 64: {
                    // Same flag write as runCommands, but it advances within this call.
                    EventScript.eventFlags[this.commandTable[this.commandIndex][this.cursor][1] & 0xFF] = this.commandTable[this.commandIndex][this.cursor][2] != 0;
                    this.advance();
                    break;
                }
                case 208: {
                    // [1] is a cell index. The cell's unitIndex, read unsigned, selects the unit
                    // that handles command [2].
                    byte unit = Game.instance.map.cells[this.commandTable[this.commandIndex][this.cursor][1] & 0xFF].unitIndex;
                    Game.instance.units[unit & 0xFF].handleCommand(this.commandTable[this.commandIndex][this.cursor][2], false);
                    this.advance();
                    break;
                }
                case 80: {
                    // Subcodes map to motions. 0 gives motion 34 while flag 254 is set. 0-2 give
                    // motion 7 with the subcode. 3-5 give motion 13 with subcode - 3. 6 gives
                    // motion 31 with 10. Higher subcodes do nothing. Example: 0x54 gives
                    // setMotion(13, 1, 0).
                    byte subcode = (byte)(this.commandTable[this.commandIndex][this.cursor][0] & 0xF);
                    if (EventScript.eventFlags[254] && subcode == 0) {
                        Game.instance.player.setMotion((byte)34, 0, (byte)4);
                        break;
                    }
                    if (subcode <= 2) {
                        Game.instance.player.setMotion((byte)7, subcode, (byte)0);
                        break;
                    }
                    if (subcode <= 5) {
                        Game.instance.player.setMotion((byte)13, subcode - 3, (byte)0);
                        break;
                    }
                    if (subcode != 6) break;
                    Game.instance.player.setMotion((byte)31, 10, (byte)0);
                    break;
                }
                case 192: {
                    this.reset();
                    this.resetChannel();
                    return;
                }
                case 144: {
                    this.state = 4;
                    // The wait block below counts this down on every call. Example: 3 ticks runs
                    // advance on the fourth call, counting this one, after 3→2, 2→1 and 1→0. A
                    // negative count is not above 0, so it advances on the next call.
                    this.waitTicks = this.commandTable[this.commandIndex][this.cursor][1];
                    break;
                }
                case 112: {
                    Game.instance.player.setMotion((byte)30, this.commandTable[this.commandIndex][this.cursor][1], (byte)0);
                    break;
                }
                case 128: {
                    // Entry coordinates are set before loadScene. reset follows without
                    // resetChannel, and the return skips the wait block.
                    Game.instance.entryX = this.commandTable[this.commandIndex][this.cursor][2];
                    Game.instance.entryY = this.commandTable[this.commandIndex][this.cursor][3];
                    Game.instance.loadScene(this.commandTable[this.commandIndex][this.cursor][1]);
                    this.reset();
                    return;
                }
                case 0: {
                    // State 2 holds until advance is called, which returns state to 1.
                    Game.instance.showText((short)(this.commandTable[this.commandIndex][this.cursor][1] & 0xFF));
                    this.state = 2;
                    break;
                }
                case 224: {
                    Game.instance.character = this.commandTable[this.commandIndex][this.cursor][1];
                    Game.instance.player.setCharacter(this.commandTable[this.commandIndex][this.cursor][1]);
                    break;
                }
                case 96: {
                    Game.instance.hideCellAfter((byte)((this.currentSlot & 0xFF) - 1), this.commandTable[this.commandIndex][this.cursor][1]);
                    break;
                }
                case 160: {
                    switch (this.commandTable[this.commandIndex][this.cursor][0] & 0xF) {
                        case 1: {
                            GameCanvas.instance.saveManager.playSound(this.commandTable[this.commandIndex][this.cursor][1]);
                            break;
                        }
                        case 0: {
                            GameCanvas.instance.saveManager.playSound(this.commandTable[this.commandIndex][this.cursor][1]);
                        }
                    }
                    // Any 0xA0 command advances, including subcodes that play no sound.
                    this.advance();
                }
            }
        }
        // waiting state: count down before moving to the next command
        if (this.state == 4) {
            // This runs on every call while state is 4, even while busy blocks dispatch above.
            if (this.waitTicks > 0) {
                --this.waitTicks;
                return;
            }
            this.advance();
        }
    }

    /**
     * Clears flag ranges chosen by bits of groups. Bit 1 clears 1-50, bits 1 or 4 clear 51-100
     * and 131-200, and bits 1 or 2 clear 101-130, 201-210 and 221-230. Flags 231-255 are always
     * cleared, 211-220 keep their value, flag 0 is forced true, and flag 5 is never written.
     * Example: type 2 clears 101-130, 201-210 and 221-255 only.
     */
    public final void updateFlags(byte groups) {
        int flag = 0;
        while (flag < 256) {
            // Starts from the current value, so ranges the groups bits do not clear keep their
            // value.
            boolean value = this.getFlag((short)flag);
            if (flag == 0) {
                value = true;
            } else if (flag >= 1 && flag <= 50 && (groups & 1) > 0) {
                value = false;
            } else if (flag >= 51 && flag <= 100 && (groups & 5) > 0) {
                value = false;
            } else if (flag >= 101 && flag <= 130 && (groups & 3) > 0) {
                value = false;
            } else if (flag >= 221 && flag <= 230 && (groups & 3) > 0) {
                value = false;
            } else if (flag >= 201 && flag <= 210 && (groups & 3) > 0) {
                value = false;
            } else if (flag >= 131 && flag <= 200 && (groups & 5) > 0) {
                value = false;
            } else if (flag >= 231 && flag <= 255) {
                value = false;
            }
            if (flag != 5) {
                this.setFlag((short)flag, value);
            }
            ++flag;
        }
        // toggled is the flag flipped by step command 0x35, and it is cleared together with the
        // flags.
        this.toggled = false;
    }

    /**
     * group indexes groupFlags, which holds 10 entries.
     */
    public final void enableGroup(byte group) {
        EventScript.groupFlags[group] = true;
    }

    public final void disableGroup(byte group) {
        EventScript.groupFlags[group] = false;
    }

    /**
     * checkConditions calls this with an item's value when flag bit 0x20 is set.
     */
    public final boolean isGroupEnabled(byte group) {
        return EventScript.groupFlags[group];
    }

    /**
     * Writes the static array, so the change is seen by every instance.
     */
    public final void setFlag(short flag, boolean value) {
        EventScript.eventFlags[flag] = value;
    }

    public final boolean getFlag(short flag) {
        return EventScript.eventFlags[flag];
    }

    /**
     * Does nothing while state is 0, so nothing moves the cursor after reset. Otherwise it also
     * ends a wait (state 4) or text state (state 2) by returning to state 1.
     */
    public final void advance() {
        if (this.state != 0) {
            this.cursor = (byte)(this.cursor + 1);
            this.busy = false;
            this.state = 1;
        }
    }

    /**
     * Type 3 sets channel to 0, and the rescan only selects args of kind 3.
     */
    public final void resetChannel() {
        this.updateSlots((byte)3, (byte)0);
    }

    /**
     * Type 5 keeps value as channel; any other type resets channel to 0. First every cell whose
     * table is not 255 is refreshed with the last selectable item of its table, chosen as in
     * activateSlot.
     */
    public final void updateSlots(byte type, byte value) {
        if (type == 5) {
            this.channel = value;
        } else {
            this.channel = 0;
        }
        int n = 0;
        // Cells are visited up to fixedCount + dynamicCount + extraCount, with the first two read
        // unsigned.
        while (n < (Game.instance.map.fixedCount & 0xFF) + (Game.instance.map.dynamicCount & 0xFF) + Game.instance.map.extraCount) {
            Item item;
            // A table of 255 marks a cell with no table. Such cells are not refreshed here.
            if ((Game.instance.map.cells[n].table & 0xFF) != 255) {
                if ((Game.instance.map.cells[n].frame & 0x80) == 128) {
                    item = this.primaryBlocks[Game.instance.map.cells[n].table].lastSelectable();
                } else {
                    item = this.secondaryBlocks[Game.instance.map.cells[n].table].lastSelectable();
                }
                Game.instance.map.refreshSlot(item, n);
            }
            ++n;
        }
        // phase decides which arg kind matchEvent accepts during the scan below.
        this.phase = type;
        // scan until an event starts running, unless in channel mode
        int pass = 0;
        // Pass 0 scans primary tables and pass 1 secondary tables, each from the last item to the
        // first. The scan stops once a script leaves state 0. With type 5 it checks every item, so
        // each kind 5 arg whose p2 matches can run its commands. If such a list ends, the nested
        // updateSlots through resetChannel leaves phase at 7, and the rest of this scan then
        // matches nothing.
        while (pass < 2 && (this.state == 0 || type == 5)) {
            byte count = pass == 1 ? this.secondaryCount : this.primaryCount;
            ItemList[] lists = pass == 1 ? this.secondaryBlocks : this.primaryBlocks;
            int t = 0;
            while (t < count && (this.state == 0 || type == 5)) {
                int i = lists[t].count - 1;
                while (i >= 0 && (this.state == 0 || type == 5)) {
                    if (lists[t].items[i] != null) {
                        Item item = lists[t].items[i];
                        boolean passes = this.checkConditions(item);
                        this.applyEvent(item, passes);
                    }
                    --i;
                }
                ++t;
            }
            ++pass;
        }
        // Later matchEvent calls select nothing while phase stays 7.
        this.phase = 7;
    }

    /**
     * pendingSlot starts at -1, the value also used as the no-slot marker for currentSlot.
     */
    public EventScript() {
        this.pendingSlot = -1;
        // Replacing the static arrays clears every flag and group for all instances. Flag 0 is
        // then set true, as updateFlags also keeps it.
        EventScript.eventFlags = new boolean[256];
        EventScript.groupFlags = new boolean[10];
        EventScript.eventFlags[0] = true;
    }

    /**
     * Stops stepping and idles the script. With state 0, updateSlots scans again, and advance has
     * no effect.
     */
    public final void reset() {
        this.busy = false;
        this.hasPending = false;
        this.state = 0;
        this.phase = 7;
    }

    /**
     * Returns the refA of the first item in the slot's table that has flag bit 0x80 and a refA in
     * 221-245. Returns 0 if there is none or the cell's table is 255. slot is 1-based.
     */
    public final short findShortcut(byte slot) {
        Cell cell;
        if (((cell = Game.instance.map.cells[(slot & 0xFF) - 1]).table & 0xFF) != 255) {
            ItemList list;
            if ((cell.frame & 0x80) == 128) {
                list = this.primaryBlocks[cell.table];
            } else {
                list = this.secondaryBlocks[cell.table];
            }
            int i = 0;
            while (i < list.count) {
                Item item;
                if ((item = list.items[i]) != null && (item.flags & 0xF0) > 0 && (item.flags & 0x80) > 0) {
                    // Both ranges return the same value, so the first qualifying item in list
                    // order wins.
                    if ((item.refA & 0xFF) >= 231 && (item.refA & 0xFF) <= 245) {
                        return (short)(item.refA & 0xFF);
                    }
                    if ((item.refA & 0xFF) >= 221 && (item.refA & 0xFF) <= 230) {
                        return (short)(item.refA & 0xFF);
                    }
                }
                ++i;
            }
        }
        return 0;
    }

    /**
     * Holds the "x3.evt" bytes only while the primary tables are parsed.
     */
    public byte[] scriptBytes;
    /**
     * Code byte for each scene text entry. Its index matches indexMap.
     */
    public byte[] textCodes;
    public byte primaryCount;
    public byte secondaryCount;
    public boolean loaded;
    public byte spare;
    public ItemList[] primaryBlocks;
    public ItemList[] secondaryBlocks;
    public int[] indexMap;
    /**
     * Set by setLanguage and shared by all instances.
     */
    private static String resourcePath;
    private byte[] textData = null;
    private StyledText[] texts = null;
    /**
     * Indexed as [list][command][byte], with four bytes per command as readCommands lays them out.
     */
    public byte[][][] commandTable;
    /**
     * In the shown code: 0 idle, 1 running, 2 waiting on text, 4 counting waitTicks.
     */
    public byte state;
    /**
     * A 1-based cell slot, or -1 after activateSlot found no item.
     */
    public byte currentSlot;
    /**
     * The arg kind matchEvent accepts; 7 accepts none.
     */
    public byte phase;
    /**
     * Compared with p2 of kind 5 args. It is nonzero only after updateSlots with type 5.
     */
    public byte channel;
    /**
     * Index of the next command in commandTable[commandIndex]. It is reset by handleEvent and
     * moved by advance.
     */
    private byte cursor;
    /**
     * Set when step dispatches a command. It blocks dispatch until advance or reset clears it.
     */
    public boolean busy;
    public boolean toggled;
    public boolean hasPending = false;
    private static boolean[] eventFlags;
    private static boolean[] groupFlags;
    /**
     * The commandTable row chosen by matchEvent from an arg's value.
     */
    private short commandIndex;
    /**
     * Ticks left in a 0x90 wait. It is counted down by step while state is 4.
     */
    private byte waitTicks;
    public byte pendingSlot;
}
