/*
 * Checks the settings pages, the unconfigured banner and warning, and how failing server calls are
 * reported. Later ide calls in a test share the same config folder, so they see what earlier
 * sessions saved.
 */
package app.draletro.ide.jobs

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class SettingsJobTest : JobSupport() {
    @Test
    fun `settings page refuses a bad url and token, lists the spaces and keeps the values for the next start`() {
        // The first apply fails on the URL scheme and the second on a token without the required
        // prefix. A space can only be chosen after the connection check has listed the spaces.
        val out = ide(
            "settings", "set Адрес DoQA ftp://127.0.0.1:$port", "set API-токен ${server.token}", "apply",
            "set Адрес DoQA $baseUrl", "set API-токен abc", "apply",
            "set API-токен ${server.token}", "click Проверить подключение", "set Space Платежи (#12)", "ok",
        )
        assertTrue("[error] Адрес DoQA должен начинаться с https:// или http://" in out, out)
        assertTrue("[error] API-токен DoQA начинается с doqa_" in out, out)
        assertTrue("of: Магазин (#11) | Платежи (#12)" in out && "[applied]" in out, out)
        // A new session reads the stored values back: the address, a note that a token is saved,
        // and the chosen space.
        val next = ide("settings")
        assertTrue("Адрес DoQA: [$baseUrl]" in next && "Токен сохранён" in next && "Space: <Платежи (#12)>" in next, next)
    }

    @Test
    fun `project space is saved in the project and modules get their own space when there are several`() {
        configure()
        // With the project alone there is no module table. Adding a folder with a package.json
        // creates a second module that can get a space of its own.
        assertFalse("Модуль | Space" in ide("project-settings"))
        File(project.toFile(), "web").mkdirs()
        File(project.toFile(), "web/package.json").writeText("{\"name\": \"web\"}")
        ide("project-settings", "set Space проекта Платежи (#12)", "set web Магазин (#11)", "ok")
        val next = ide("project-settings")
        assertTrue("Space проекта: <Платежи (#12)>" in next && "2) web | Магазин (#11)" in next, next)
        assertTrue("\"web\": \"11:3\"" in text(".idea/doqa.json"), text(".idea/doqa.json"))
    }

    @Test
    fun `unconfigured - banner, warning with the settings action, configure action, banner hidden for good`() {
        // The warning's action and the configure action must both open the settings page. The
        // do-not-show button then hides the banner in later sessions too.
        val out = ide(
            "open src/test/kotlin/shop/CartTest.kt", "action Doqa.RefreshStatuses", "notification-action", "cancel",
            "action Doqa.Configure", "cancel", "click Не показывать",
        )
        assertTrue("[banner] DoQA не настроен" in out && "[banner] none" in out, out)
        assertTrue("[notification WARNING] DoQA не настроен: укажите адрес, токен и space.\n  actions: [Настроить DoQA]" in out, out)
        assertTrue(out.substringAfter("> action Doqa.Configure").startsWith("\n[settings] DoQA"), out)
        assertTrue(out.substringAfter("> notification-action").startsWith("\n[settings] DoQA"), out)
        assertFalse("[banner]" in ide("open src/test/java/shop/PriceTest.java"))
    }

    @Test
    fun `opening a test file writes the catalog cache, a wrong token and a stopped server are reported`() {
        configure()
        ide("open src/test/java/shop/PriceTest.java")
        val cache = config.resolve("system/doqa").toFile().listFiles()!!.single { it.name.endsWith("-11.json") }
        assertTrue("\"shop.PriceTest." in cache.readText(), cache.readText())
        // A token with the right prefix passes the settings check, but the server refuses it, so
        // the error only shows on a real call.
        val denied = ide("settings", "set API-токен doqa_wrong", "ok", "open src/test/java/shop/PriceTest.java", "action Doqa.RefreshStatuses")
        assertTrue("[notification ERROR] DoQA отклонил токен: он недействителен или истёк" in denied, denied)
        // Stopping the server here makes the next call fail to connect. stopServer after the test
        // calls stop again, which does nothing once server is null.
        server.stop()
        val down = ide("open src/test/java/shop/PriceTest.java", "action Doqa.RefreshStatuses")
        assertTrue("[notification ERROR] Нет связи с DoQA" in down, down)
    }
}
