/**
 * The class that MidletTest opens on the phone: two String constants beside Integer, Float, Long
 * and Double ones, whose pool entries the MIDlet must step over.
 */
public class Sample {
    public static String greeting() {
        return "hello";
    }

    public static String farewell() {
        return "goodbye";
    }

    public static String numbers() {
        return String.valueOf(1234567) + 1.5f + 1234567890123L + 2.5e-300;
    }
}
