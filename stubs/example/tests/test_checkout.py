# Example project for the DoQA plug-in's stand-in runs (README): pytest tests.
import doqa


@doqa.id("tests.test_checkout.test_pays_by_card")
@doqa.case_ids(107)
def test_pays_by_card():
    assert 1000 - 1000 == 0


class TestDelivery:
    @doqa.id("tests.test_checkout.TestDelivery.test_free_over_limit")
    def test_free_over_limit(self):
        assert 5000 >= 3000

    def test_courier_slots(self):
        assert len(["10:00", "14:00"]) == 2
