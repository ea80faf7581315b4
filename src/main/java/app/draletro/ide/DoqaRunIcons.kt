package app.draletro.ide

import app.draletro.ide.core.RunLabels
import com.intellij.icons.AllIcons
import com.intellij.ui.LayeredIcon
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.Icon

/**
 * Status rendering for autotests and Run-tab rows. Status strings are mapped through [RunLabels];
 * status marks use the IDE's test-state icon family.
 */
object DoqaRunIcons {

    /**
     * Composite for an autotest leaf: a status mark from the IDE's test-state icon family
     * (quarantine shows `TestPaused`), overlaid with a warning for flaky or a symlink when the
     * created test is a link. Without a last run, a plain "linked" or "information" icon is shown.
     */
    fun of(linked: Boolean, item: AutotestItem?): Icon {
        // Without a last run, flaky and symlink overlays are not shown either.
        val status = item?.lastRunStatus ?: return if (linked) AllIcons.General.InspectionsOK
        else AllIcons.General.Information
        // Quarantine outranks the run status, so a failed but quarantined test shows the paused
        // mark.
        val base = if (item.isQuarantined) AllIcons.RunConfigurations.TestPaused else statusIcon(status)
        // A quarantined flaky test gets no warning overlay, since the paused mark already marks
        // it.
        val extras = listOfNotNull(
            AllIcons.Nodes.WarningMark.takeIf { item.state == "flaky" && !item.isQuarantined },
            // After the warning, so the symlink overlays flaky when both apply.
            AllIcons.Nodes.Symlink.takeIf { linked },
        )
        // The first array element is the bottom layer, so later entries paint over the status
        // mark.
        return if (extras.isEmpty()) base else LayeredIcon.layeredIcon(arrayOf(base, *extras.toTypedArray()))
    }

    fun statusIcon(status: String?): Icon = when (status) {
        "passed" -> AllIcons.RunConfigurations.TestPassed
        "failed" -> AllIcons.RunConfigurations.TestFailed
        "broken" -> AllIcons.RunConfigurations.TestError
        "blocked" -> AllIcons.RunConfigurations.TestError
        "skipped" -> AllIcons.RunConfigurations.TestSkipped
        else -> AllIcons.RunConfigurations.TestUnknown
    }

    fun statusLabel(status: String?): String = RunLabels.status(status)

    fun stateLabel(state: String?): String? = RunLabels.state(state)

    fun strip(ticks: List<String>): String = RunLabels.strip(ticks)

    /** Count phrase "из N прогона/прогонов". */
    fun ofRuns(count: Int): String {
        val word = when {
            // Russian agreement: 1, 21, 101 take "прогона", but 11 and 111 do not. Negative counts
            // keep a negative remainder and fall through to "прогонов".
            count % 10 == 1 && count % 100 != 11 -> "прогона"
            else -> "прогонов"
        }
        return "из $count $word"
    }

    /**
     * Null, blank or malformed input, or a string without an offset, yields null instead of
     * throwing.
     */
    fun parseTime(iso: String?): Long? =
        iso?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }

    fun formatTime(epochMillis: Long): String =
        TIME.format(Instant.ofEpochMilli(epochMillis))

    /**
     * Uses the JVM default zone as it was when this object was first loaded.
     */
    private val TIME: DateTimeFormatter = DateTimeFormatter
        .ofPattern("dd.MM.yyyy HH:mm")
        .withZone(ZoneId.systemDefault())
}
