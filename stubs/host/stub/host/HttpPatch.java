/*
 * Host stand-in: Android's HttpURLConnection sends PATCH, but the JVM's one, which the app gets under
 * Robolectric, refuses it ("Invalid HTTP method: PATCH"). allow() lets the JVM's connection send it too.
 */
package stub.host;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import sun.misc.Unsafe;

public final class HttpPatch {
    private HttpPatch() {}

    /** Puts PATCH in place of TRACE, which the app never sends, in the JVM's list of allowed methods. */
    public static synchronized void allow() throws Exception {
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Unsafe unsafe = (Unsafe) unsafeField.get(null);
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        String[] methods = (String[]) unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field));
        List<String> names = Arrays.asList(methods);
        // From here on the JVM's setRequestMethod throws ProtocolException for TRACE, which a
        // stock JVM accepts.
        if (!names.contains("PATCH")) methods[names.indexOf("TRACE")] = "PATCH";
    }
}
