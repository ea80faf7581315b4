// Stand-in for the IntelliJ Platform (not the real one): BrowserUtil (prints [browse] URL).
package com.intellij.ide

import standin.StandIn

class BrowserUtil {
    companion object {
        @JvmStatic
        fun browse(url: String) = StandIn.host.emit("[browse] $url")
    }
}
