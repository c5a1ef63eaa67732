package androidx.appcompat.widget;

import java.io.File;

/** Outlined string helpers: b = a + b; f = the file dir + name exists. */
public class y_2 {
    public static String b(String a, String b) {
        return a + b;
    }

    public static boolean f(String dir, String name) {
        return new File(dir + name).exists();
    }
}
