// Example project for the DoQA plug-in's stand-in runs (README): Java tests on JUnit 5.
package shop;

import app.draletro.annotations.DoqaCaseIds;
import app.draletro.annotations.DoqaId;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PriceTest {
    @Test
    @DoqaId("shop.PriceTest.appliesDiscount")
    @DoqaCaseIds({104, 105})
    void appliesDiscount() {
        assertEquals(900, 1000 * 90 / 100);
    }

    @Test
    @DoqaId("shop.PriceTest.roundsToCents")
    void roundsToCents() {
        assertEquals(1.0, Math.round(0.995 * 100) / 100.0);
    }

    @Test
    void rejectsNegativePrice() {
        assertEquals(-1, Integer.signum(-5));
    }
}
