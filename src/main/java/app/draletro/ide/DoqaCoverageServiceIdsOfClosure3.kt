package app.draletro.ide

import app.draletro.ide.core.TestStatus

internal object DoqaCoverageServiceIdsOfClosure3 : (TestStatus) -> String? {
    /**
     * May return null; the filter in IdsOfClosure2 removes those entries first.
     */
    override fun invoke(status: TestStatus): String? = status.externalId
}
