package n;

/** Outlined concatenation: a + b. */
public class f {
    public static String a(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
