package np.dcc.protect;

/**
 * Stand-in for the protector's runtime, which would register the protected native code of the
 * class that calls it. This build holds no protected code, so there is nothing to register.
 */
public final class EntryPoint {
    private EntryPoint() {}

    public static void stub(int id) {
    }
}
