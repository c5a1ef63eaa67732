package app.dialog;

/** Outlined concatenation: a + b. */
public class PathHelper {
    public static class StringConcat {
        public static String concat(StringBuilder sb, String a, String b) {
            return sb.append(a).append(b).toString();
        }
    }
}
