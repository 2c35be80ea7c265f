/*
 * Stores and restores game progress in MIDP record stores, one per record kind and slot.
 * saveSlot<n> holds a 7-byte header, saveStatus<n> 40 bytes of per-character stats, and
 * saveData<n> level codes, 256 event flags and equipment; option and totalScore do not depend on
 * the slot. writeRecord keeps one record per store by recreating any non-empty store, and
 * readRecord returns the newest record or null. saveGame writes header, status and data in that
 * order, and loadGame reads them back in the same order, stopping at the first missing store.
 * Sound calls go to MusicPlayer.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveManager {
    /**
     * Saved as bytes 2 and 3 of the data record.
     */
    public byte levelCode, stageCode;
    /**
     * Three bytes saved at the end of the data record, at offsets 262 to 264.
     */
    public byte[] extraBytes;
    public MusicPlayer musicPlayer;
    public boolean soundEnabled;
    public byte pendingState;
    public int score;
    private boolean isSmallScreen;
    /**
     * Shared buffers; loadGame replaces them with the arrays read from storage, so their lengths
     * then follow the stored records.
     */
    public static byte[] slotHeader, statusBuffer, dataBuffer;

    public SaveManager() {
        this.isSmallScreen = false;
        this.extraBytes = new byte[3];
        this.musicPlayer = new MusicPlayer();
        slotHeader = new byte[7];
        dataBuffer = new byte[270];
        statusBuffer = new byte[40];
        final String mp = System.getProperty("microedition.platform");
        // isSmallScreen is set only when the platform property contains one of the two listed
        // numbers at a position after its first character, since the test is greater than 0.
        if (mp == null || (mp.indexOf("3650") <= 0 && mp.indexOf("3600") <= 0)) {
            this.isSmallScreen = false;
            return;
        }
        this.isSmallScreen = true;
    }

    /**
     * Fills statusBuffer with defaults, stores them for slot uid and applies character 1's column.
     */
    public final void saveStatus(int uid) {
        this.resetState();
        for (int j = 0; j < 2; ++j) {
            // j 0 fills the rows at 0 and 10, and j 1 fills the rows at 5 and 15. Each column gets
            // 40, 20, 20, 50, 50 in the first two rows and 20, 40, 40, 50, 50 in the last two.
            SaveManager.statusBuffer[0 + j * 5] = 40;
            SaveManager.statusBuffer[1 + j * 5] = 20;
            SaveManager.statusBuffer[2 + j * 5] = 20;
            SaveManager.statusBuffer[3 + j * 5] = 50;
            SaveManager.statusBuffer[4 + j * 5] = 50;
            SaveManager.statusBuffer[10 + j * 5] = 20;
            SaveManager.statusBuffer[11 + j * 5] = 40;
            SaveManager.statusBuffer[12 + j * 5] = 40;
            SaveManager.statusBuffer[13 + j * 5] = 50;
            SaveManager.statusBuffer[14 + j * 5] = 50;
        }
        this.writeRecord(new StringBuffer().append("saveStatus").append(uid).toString(), SaveManager.statusBuffer, SaveManager.statusBuffer.length);
        // Example: character 1 restores hp 20 from byte 1 and mp 40 from byte 11, with slot bytes
        // 24 to 27 still zero from resetState.
        this.restoreStatus(uid, 1);
    }

    /**
     * Clears all 40 status bytes, not just the stat rows, and resets game counters; character
     * becomes 1, not 0.
     */
    public final void resetState() {
        int i = 0;
        while (i < 40) {
            SaveManager.statusBuffer[i] = 0;
            ++i;
        }
        this.score = 0;
        Game.instance.energy = 0;
        Game.instance.health = 0;
        Game.instance.ammo = 0;
        Game.instance.weapon = 0;
        Game.instance.keys = 0;
        Game.instance.keyCount = 0;
        Game.instance.difficulty = 0;
        Game.instance.level = 0;
        Game.instance.character = 1;
        Game.instance.events.busy = false;
        Game.instance.events.hasPending = false;
        Game.instance.events.state = 0;
        Game.instance.events.phase = 7;
    }

    /**
     * Little-endian, byte o lowest. Example: bytes 44, 1, 0, 0 read as 300.
     */
    public final int readInt(final byte[] b, final int o) {
        return ((b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24);
    }

    /**
     * Inverse of readInt; returns the count of bytes written, 4.
     */
    public final int writeInt(final byte[] b, final int o, int v) {
        b[o + 3] = (byte) (v >>> 24);
        b[o + 2] = (byte) (v >> 16);
        b[o + 1] = (byte) (v >> 8);
        b[o] = (byte)v;
        return 4;
    }

    private byte[] readRecord(final String n) {
        byte[] r = null;
        RecordStore rs = null;
        try {
            // Opening with false makes a missing store throw; the exception is caught and the
            // method returns null.
            rs = RecordStore.openRecordStore(n, false);
            // Takes the highest record id assigned, which is the newest record written.
            final int v = rs.getNextRecordID() - 1;
            r = rs.getRecord(v);
        } catch (Exception ignored){}
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ignored){}
        return r;
    }

    private boolean writeRecord(final String n, final byte[] b, final int l) {
        RecordStore rs = null;
        try {
            // Only RecordStoreException is caught; any other exception passes to the caller.
            rs = RecordStore.openRecordStore(n, true);
            // Deleting and recreating drops old records, so each store holds only the latest
            // write.
            if (rs.getNumRecords() > 0) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(n);
                rs = RecordStore.openRecordStore(n, true);
            }
            rs.addRecord(b, 0, l);
            rs.closeRecordStore();
            return true;
        }
        catch (RecordStoreException ignored){}
        // A failed add still closes the store.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ignored){}
        return false;
    }

    private void deleteRecord(final String n) {
        try {
            // Failures such as a missing store are ignored, so deleteSlot also works for slots
            // that were never saved.
            RecordStore.deleteRecordStore(n);
        } catch (Exception ignored) {}
    }

    public final void deleteSlot(final int v) {
        this.deleteRecord(new StringBuffer().append("saveSlot").append(v).toString());
        this.deleteRecord(new StringBuffer().append("saveStatus").append(v).toString());
        this.deleteRecord(new StringBuffer().append("saveData").append(v).toString());
    }

    public final void saveTotalScore(final byte[] b) {
        this.writeRecord("totalScore", b, b.length);
    }

    public final void deleteTotalScore() {
        this.deleteRecord("totalScore");
    }

    public final byte[] loadTotalScore() {
        return this.readRecord("totalScore");
    }

    public final void saveOptions() {
        // Byte 0 holds the sound setting and byte 1 the small-screen result, each 1 or 0.
        final byte[] b = new byte[2];
        if (soundEnabled) {
            b[0] = 1;
        } else {
            b[0] = 0;
        }
        if (this.isSmallScreen) {
            b[1] = 1;
            // Event flag 5 is raised here and in loadOptions whenever the platform check matched.
            Game.instance.events.setFlag((short) 5, true);
        } else {
            b[1] = 0;
        }
        this.writeRecord("option", b, b.length);
    }

    public final void loadOptions() {
        byte[] b = null;
        // A record shorter than two bytes counts as absent: sound defaults to on and the options
        // are written back.
        if ((b = readRecord("option")) != null && b.length > 1) {
            if (b[0] == 0) {
                this.soundEnabled = false;
            } else {
                this.soundEnabled = true;
            }
            // The stored byte 1 is never read; smallScreen always follows the platform check.
            if (this.isSmallScreen) {
                Game.instance.player.smallScreen = 1;
            } else {
                Game.instance.player.smallScreen = 0;
            }
        } else {
            this.soundEnabled = true;
            if (this.isSmallScreen) {
                Game.instance.player.smallScreen = 1;
            } else {
                Game.instance.player.smallScreen = 0;
            }
            saveOptions();
        }
        if (this.isSmallScreen) {
            Game.instance.events.setFlag((short) 5, true);
        }
    }

    /**
     * Slot header layout: character, health, energy, one byte each, then score as a 4-byte
     * little-endian int at offset 3; 7 bytes in all.
     */
    public final void saveSlot(final int u, final int character, final int health, final int energy) {
        SaveManager.slotHeader[0] = (byte)character;
        SaveManager.slotHeader[1] = (byte)health;
        SaveManager.slotHeader[2] = (byte)energy;
        // Score fills offsets 3 to 6.
        this.writeInt(SaveManager.slotHeader, 3, this.score);
        final String id = new StringBuffer().append("saveSlot").append(u).toString();
        this.writeRecord(id, SaveManager.slotHeader, SaveManager.slotHeader.length);
    }

    public final byte[] loadSlot(final int u) {
        return this.readRecord(new StringBuffer().append("saveSlot").append(u).toString());
    }

    public final void saveGame(final int u, final int character, final int health, final int energy, final int difficulty, final int level) {
        int j = 0;
        this.saveSlot(u, character, health, energy);
        // character picks the stat column, so it must stay within 0..4 or the indexes spill into
        // the next row.
        this.copyStatus(u, character);
        this.writeRecord(new StringBuffer().append("saveStatus").append(u).toString(), SaveManager.statusBuffer, SaveManager.statusBuffer.length);
        // loadGame reads these first two bytes back as difficulty and level.
        SaveManager.dataBuffer[j++] = (byte)difficulty;
        SaveManager.dataBuffer[j++] = (byte)level;
        SaveManager.dataBuffer[j++] = this.levelCode;
        SaveManager.dataBuffer[j++] = this.stageCode;
        // Bytes 4 to 259 hold one byte per event flag, 1 for set and 0 for clear.
        for (short i = 0; i < 256; ++i) {
            if (Game.instance.events.getFlag(i)) {
                SaveManager.dataBuffer[j + i] = 1;
            } else {
                SaveManager.dataBuffer[j + i] = 0;
            }
        }
        j += 256;
        // -1 is stored when the selected item's group is not enabled; loadGame then sees 0xFF,
        // fails the < 10 check and resets to 0.
        SaveManager.dataBuffer[j++] = (Game.instance.events.isGroupEnabled(Game.instance.selectedItem) ? Game.instance.selectedItem : -1);
        // Weapon goes at offset 261 and extraBytes at 262 to 264; bytes 265 to 269 of the 270-byte
        // buffer are not written here.
        SaveManager.dataBuffer[j++] = Game.instance.weapon;
        for (short k = 0; k < 3; ++k) {
            SaveManager.dataBuffer[j + k] = this.extraBytes[k];
        }
        this.writeRecord(new StringBuffer().append("saveData").append(u).toString(), SaveManager.dataBuffer, SaveManager.dataBuffer.length);
    }

    public final void loadGame(final int u) {
        int j = 0;
        // Each missing record returns early, and fields already applied stay applied.
        SaveManager.slotHeader = this.loadSlot(u);
        if (SaveManager.slotHeader == null) {
            return;
        }
        Game.instance.character = SaveManager.slotHeader[j++];
        Game.instance.health = SaveManager.slotHeader[j++];
        Game.instance.energy = SaveManager.slotHeader[j++];
        // Score is read from header offsets 3 to 6.
        this.score = this.readInt(SaveManager.slotHeader, j);
        SaveManager.statusBuffer = this.readRecord(new StringBuffer().append("saveStatus").append(u).toString());
        if (SaveManager.statusBuffer == null) {
            return;
        }
        j = 0;
        // The character just loaded from the header selects which stat column is restored.
        this.restoreStatus(u, Game.instance.character);
        SaveManager.dataBuffer = this.readRecord(new StringBuffer().append("saveData").append(u).toString());
        if (SaveManager.dataBuffer == null) {
            return;
        }
        Game.instance.difficulty = SaveManager.dataBuffer[j++];
        Game.instance.level = SaveManager.dataBuffer[j++];
        this.levelCode = SaveManager.dataBuffer[j++];
        this.stageCode = SaveManager.dataBuffer[j++];
        for (short i = 0; i < 256; ++i) {
            // Only an exact 1 sets a flag; any other byte clears it.
            if (SaveManager.dataBuffer[j + i] == 1) {
                Game.instance.events.setFlag(i, true);
            } else {
                Game.instance.events.setFlag(i, false);
            }
        }
        j += 256;
        Game.instance.selectedItem = SaveManager.dataBuffer[j++];
        // Example: a stored 7 enables group 7 and stays selected.
        if ((Game.instance.selectedItem & 0xFF) < 10) {
            Game.instance.events.enableGroup(Game.instance.selectedItem);
        } else {
            Game.instance.selectedItem = 0;
        }
        Game.instance.weapon = SaveManager.dataBuffer[j++];
        for (short k = 0; k < 3; ++k) {
            this.extraBytes[k] = SaveManager.dataBuffer[j + k];
        }
    }

    // statusBuffer holds four rows of five stats, then four slot bytes per entry from offset 20
    public final void copyStatus(final int u, final int character) {
        // Column index is character; rows start at 0, 5, 10 and 15.
        SaveManager.statusBuffer[0 + character] = Game.instance.player.hp;
        SaveManager.statusBuffer[5 + character] = Game.instance.player.ammoCount;
        SaveManager.statusBuffer[10 + character] = Game.instance.player.mp;
        SaveManager.statusBuffer[15 + character] = Game.instance.player.coins;
        for (byte i = 0; i < 4; ++i) {
            // Four bytes per column from offset 20: character 4 ends at 39, the last status byte.
            SaveManager.statusBuffer[20 + character * 4 + i] = Game.instance.player.slots[i];
        }
    }

    /**
     * Reads back only the hp row at offset 0, the mp row at offset 10 and the column's four slot
     * bytes; the saved hp also becomes the max hp through setMaxHp.
     */
    public final void restoreStatus(final int u, final int character) {
        Game.instance.player.hp = SaveManager.statusBuffer[0 + character];
        Game.instance.player.setMaxHp(Game.instance.player.hp);
        Game.instance.player.mp = SaveManager.statusBuffer[10 + character];
        Game.instance.player.setMp(Game.instance.player.mp);
        for (byte i = 0; i < 4; ++i) {
            Game.instance.player.slots[i] = SaveManager.statusBuffer[20 + character * 4 + i];
        }
    }

    public final void playSound(final int sound) {
        // Only playSound checks soundEnabled; the stop calls always reach the player.
        if (this.soundEnabled) {
            this.musicPlayer.playSound(sound);
        }
    }

    public final void stopAll() {
        this.musicPlayer.stopAll();
    }

    public final void stopCurrent() {
        this.musicPlayer.stopCurrent();
    }
}
