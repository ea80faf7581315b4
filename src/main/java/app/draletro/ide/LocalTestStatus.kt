/*
 * Turns a scanned test into a TestStatus by delegating to Coverage.local, usable as a plain
 * function.
 */
package app.draletro.ide

import app.draletro.ide.core.Coverage
import app.draletro.ide.core.TestScanner
import app.draletro.ide.core.TestStatus

internal object LocalTestStatus : (TestScanner.ScannedTest) -> TestStatus {
    override fun invoke(test: TestScanner.ScannedTest): TestStatus = Coverage.local(test)
}
