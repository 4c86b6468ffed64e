package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's client side: records what the host would show or keep (tips,
 * errors, forms shown, operation log records), so that the start can print it and tests can read it.
 */
public final class Journal {

    private static final List<String> LINES = new ArrayList<>();

    private Journal() {
    }

    /** Records one line, e.g. "tip: 请先选择核算组织。" or "log: 查询 | 查询成功 | sca_wipdiffsumrpt". */
    public static void add(String line) {
        LINES.add(line);
    }

    /** The lines recorded since the last call, then forgets them. */
    public static List<String> drain() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }

    /** Every line recorded and not yet drained. */
    public static List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static void reset() {
        LINES.clear();
    }
}
