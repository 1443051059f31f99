// Stand-in for the SMS billing service (not rebuilt here): every purchase answers unpaid; only a test's own call may set it paid.
public class SmsBilling {

    private static boolean paid = false;

    /** The current paid state for a purchase of the slot. */
    public static boolean purchase(int slot) {
        return paid;
    }

    /** For tests only. */
    public static void setPaid(boolean state) {
        paid = state;
    }
}
