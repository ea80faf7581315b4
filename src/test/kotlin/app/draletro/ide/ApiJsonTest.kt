package app.draletro.ide

import com.google.gson.Gson
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ApiJsonTest {
    @Test
    fun `coverage statuses read through the client's type token, absent fields keep their defaults`() {
        val json = """[{"caseId":12,"automationStatus":"automated","autotestId":5,"linked":true},{"caseId":13}]"""
        val list: List<CoverageStatus> = Gson().fromJson(json, DoqaApiClientCoverageStatusTypeClosure().type)
        assertEquals(listOf(12L, 13L), list.map { it.caseId })
        assertEquals(5, list[0].autotestId)
        assertEquals(false, list[1].linked)
    }
}
