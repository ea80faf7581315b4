/*
 * Predicate keeping statuses that have an external id and are not dynamic.
 */
package app.draletro.ide

import app.draletro.ide.core.TestStatus

internal object NonDynamicWithExternalId : (TestStatus) -> Boolean {
    override fun invoke(status: TestStatus): Boolean = status.externalId != null && !status.dynamic
}
