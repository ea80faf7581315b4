/*
 * Records every line start once, so that lineOf can binary-search them and startOf can index them;
 * only '\n' ends a line.
 */
package app.draletro.ide.core

/**
 * Maps a character offset to its 0-based line.
 * Lookups are O(log lines).
 */
class LineIndex(text: String) {
    /** Offset of the first character of each line. */
    private val starts: ArrayList<Int> = run {
        val list = ArrayList<Int>()
        list.add(0)
        for (i in text.indices) {
            if (text[i] == '\n') list.add(i + 1)
        }
        list
    }

    val count: Int get() = starts.size

    /** 0-based line containing [offset]. */
    fun lineOf(offset: Int): Int {
        var lo = 0
        var hi = starts.size - 1
        while (lo < hi) {
            val mid = (lo + hi + 1) shr 1
            if (starts[mid] <= offset) lo = mid else hi = mid - 1
        }
        return lo
    }

    /** Offset of the start of 0-based [line]. */
    fun startOf(line: Int): Int = starts[line]
}
