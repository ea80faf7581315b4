// Example project for the DoQA plug-in's stand-in runs (README): Kotlin tests on JUnit 5.
package shop

import app.draletro.annotations.DoqaCaseIds
import app.draletro.annotations.DoqaId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CartTest {
    private val cart = mutableListOf<Int>()

    @Test
    @DoqaId("shop.CartTest.addsItem")
    @DoqaCaseIds(101)
    fun addsItem() {
        cart.add(250)
        assertEquals(1, cart.size)
    }

    @Test
    @DoqaId("shop.CartTest.removesItem")
    fun removesItem() {
        cart.add(250)
        cart.remove(250)
        assertEquals(0, cart.size)
    }

    @Test
    fun emptyCartTotalIsZero() {
        assertEquals(0, cart.sum())
    }
}
