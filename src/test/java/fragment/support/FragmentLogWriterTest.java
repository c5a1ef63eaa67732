/*
 * Checks that FragmentLogWriter logs only finished lines under the FragmentManager tag. Text is
 * held until a newline, the empty line between "two" and "three" gives no entry, and the held "fo"
 * plus "ur" is logged by close().
 */
package fragment.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentLogWriterTest {
    @Test
    public void logsWholeLines() throws Exception {
        FragmentLogWriter writer = new FragmentLogWriter();
        writer.write("one");
        writer.write(" two\n\nthree\nfo");
        assertEquals(List.of("one two", "three"), messages());
        writer.write("ur");
        writer.close();
        assertEquals(List.of("one two", "three", "four"), messages());
    }

    private static List<String> messages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FragmentManager")) {
            out.add(item.msg);
        }
        return out;
    }
}
