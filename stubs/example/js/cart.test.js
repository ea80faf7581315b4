// Example project for the DoQA plug-in's stand-in runs (README): Jest tests.
import { doqa } from '@doqa-tms/jest';

describe('Cart', () => {
  doqa.test('adds an item', { id: 'web > js.cart > Cart > adds an item', caseIds: [103] }, () => {
    const items = ['book'];
    expect(items).toHaveLength(1);
  });

  test('computes the total', () => {
    expect([250, 750].reduce((a, b) => a + b, 0)).toBe(1000);
  });

  test('clears the cart', () => {
    const items = [];
    expect(items).toEqual([]);
  });
});
