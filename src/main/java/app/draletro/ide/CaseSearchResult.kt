/*
 * Bundles test case search hits with a flag marking the list as truncated.
 */
package app.draletro.ide

data class CaseSearchResult(val hits: List<CaseHit>, val truncated: Boolean)
