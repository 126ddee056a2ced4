/*
 * Stand-in for one point of the host's HTTP stack: Android's HttpURLConnection sends PATCH, the JDK's
 * refuses it ("Invalid HTTP method: PATCH"). install() lets the JDK's accept PATCH; set up by the test
 * harness, never by app code.
 */
package stub.host;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

public final class HttpPatchMethod {
    private HttpPatchMethod() {}

    public static synchronized void install() throws Exception {
        // The JDK checks the method against a private static array; Unsafe reads it without opening java.net.
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        Object base = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, field);
        long offset = (long) unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, field);
        String[] methods = (String[]) unsafeClass.getMethod("getObject", Object.class, long.class).invoke(unsafe, base, offset);
        List<String> names = Arrays.asList(methods);
        // TRACE is never sent by the app: its slot carries PATCH.
        if (!names.contains("PATCH")) methods[names.indexOf("TRACE")] = "PATCH";
    }
}
