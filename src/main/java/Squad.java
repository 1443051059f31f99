import java.io.DataInputStream;

/**
 * An enemy squad: record id of /data6.sys (s16 count, then per squad s16 header = gold won,
 * s16 n, s16 monsterIds[n]). After load(), extraValues holds the monster ids and units has room
 * for the monsters.
 */
public class Squad extends UnitGroup {
    private int id;

    public Squad(int id) {
        this.id = id;
    }

    public void load() {
        try {
            DataInputStream in = new DataInputStream(Squad.class.getResourceAsStream("/data6.sys"));
            // Skips the squad count.
            in.readShort();
            for (int i = 0; i < id; i++) {
                // Skips the header and the n ids (2 bytes each) of every earlier squad.
                in.readShort();
                in.skipBytes(in.readShort() * 2);
            }
            // The stream now stands at squad id's record. An id past the last squad ends in an
            // exception that is logged.
            readExtra(in);
            in.close();
        } catch (Exception e) {
            GameAudioUtil.logException(e);
        }
        // Units get one slot per monster id.
        units = new BattleUnit[extraCount];
    }

    /** The first monster still able to act under the given flags. */
    public BattleUnit selectUnit(int flags) {
        return findAvailable(flags);
    }
}
