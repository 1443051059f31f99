/*
 * Loads /data7.sys into memory on the first request and records where every record starts, by
 * kind, and then builds Item objects by parsing single records again from those offsets. The
 * indexing pass in load and each lookup in itemsFor both use read to walk a record, so read alone
 * defines the layout. Each call to itemsFor returns new Item objects.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads Item records from /data7.sys: for kinds 0 (equipment), 1 (items) and 2 (skills) in turn,
 * s16 count then count records; a record's id is its index within its kind.
 */
public class ItemRepo {
    /**
     * The whole file; null means load has not run yet.
     */
    private static byte[] data;
    /** Start of each record, [kind][id]. */
    private static int[][] offsets;

    /** Fresh Item objects for the given ids of one kind. */
    public static Item[] itemsFor(short kind, short[] ids) {
        if (data == null) load();
        Item[] items = new Item[ids.length];
        try {
            for (int i = 0; i < ids.length; i++) {
                // An id at or past its kind's count throws ArrayIndexOutOfBoundsException, which
                // the IOException handler does not catch.
                int at = offsets[kind][ids[i]];
                items[i] = read(new DataInputStream(new ByteArrayInputStream(data, at, data.length - at)));
                // The id is not stored in the record; it comes from the requested position within
                // the kind.
                items[i].typeId = ids[i];
            }
        } catch (IOException e) {
            // Slots not yet filled when the read fails stay null in the returned array.
            GameAudioUtil.logException(e);
        }
        return items;
    }

    private static void load() {
        try {
            data = Game.readAll(Game.open("/data7.sys"));
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream s = new DataInputStream(bytes);
            offsets = new int[3][];
            for (int k = 0; k < 3; k++) {
                offsets[k] = new int[s.readShort()];
                for (int i = 0; i < offsets[k].length; i++) {
                    // The offset is the number of bytes consumed so far; after the first s16
                    // count, 2 bytes are gone, so kind 0's first record is at offset 2.
                    offsets[k][i] = data.length - bytes.available();
                    // Parsed only to move the stream past this record.
                    read(s);
                }
            }
        } catch (IOException e) {
            GameAudioUtil.logException(e);
        }
    }

    /**
     * After the two length-prefixed strings, a record has a fixed 163 bytes: 38 ints (152 bytes)
     * and 11 booleans (11 bytes).
     */
    private static Item read(DataInputStream s) throws IOException {
        Item it = new Item();
        it.name = s.readUTF();
        it.description = s.readUTF();
        it.price = s.readInt(); it.sellPrice = s.readInt();
        it.category = s.readInt(); it.gender = s.readInt(); it.slot = s.readInt(); it.requiredLevel = s.readInt();
        it.type = s.readInt(); it.targetMode = s.readInt(); it.targetCount = s.readInt();
        it.hpCost = s.readInt(); it.mpCost = s.readInt(); it.rageCost = s.readInt();
        it.hpCostPercent = s.readInt(); it.mpCostPercent = s.readInt(); it.rageCostPercent = s.readInt();
        it.hpRestore = s.readInt(); it.mpRestore = s.readInt(); it.rageRestore = s.readInt();
        it.hpRestorePercent = s.readInt(); it.mpRestorePercent = s.readInt(); it.rageRestorePercent = s.readInt();
        it.buffTurns = s.readInt(); it.buffPercent = s.readInt(); it.speedBuffPercent = s.readInt();
        it.stunTurns = s.readInt(); it.slowTurns = s.readInt(); it.confuseTurns = s.readInt();
        it.damageBonus = s.readInt(); it.focusTiming = s.readInt(); it.hitDelay = s.readInt();
        it.flashMode = s.readInt(); it.fadeMode = s.readInt();
        for (int i = 0; i < it.bonus.length; i++) it.bonus[i] = s.readInt();
        it.locked = s.readBoolean(); it.revives = s.readBoolean(); it.escapes = s.readBoolean();
        it.endsTurn = s.readBoolean(); it.curesStun = s.readBoolean(); it.curesSlow = s.readBoolean();
        it.curesConfuse = s.readBoolean(); it.blankScreen = s.readBoolean(); it.highlightAllies = s.readBoolean();
        it.highlightFoes = s.readBoolean(); it.resetPositions = s.readBoolean();
        return it;
    }
}
