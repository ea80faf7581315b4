package app.draletro.ide

import app.draletro.ide.core.TestStatus

internal object ExternalIdOfStatus : (TestStatus) -> String? {
    /**
     * May return null; the filter NonDynamicWithExternalId removes those entries first.
     */
    override fun invoke(status: TestStatus): String? = status.externalId
}
