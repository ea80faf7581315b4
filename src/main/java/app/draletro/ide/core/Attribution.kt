/*
 * Assigns each test an external id by walking an ordered ladder over an Input and returning a
 * Result that records the id, where it came from, and any blocker that stopped it. Jest is
 * diverted to a shorter ladder at the start. Every other framework goes through resolve alone.
 * Before each step, that step's blocker is checked, and a set blocker returns an unresolved result
 * immediately. The last-resort ids have the form framework id, a colon, then the SHA-1 hex of a
 * signature string, and isGeneratedExternalId recognises that shape.
 */
package app.draletro.ide.core

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Verdict-id attribution as pure, framework-aware logic.
 *
 * ### Ladder (first hit wins)
 * 1. explicit id, stripped for the framework
 * 2. a verdict id marker in the display/titlePath text (`[DOQA-42]` / `@DOQA:42`) → `DOQA-42`
 * 3. an Allure id → `ALLURE-<id>`
 * 4. stable signature fallback → `<framework id>:<sha1(signature)>` for Java/Kotlin, or
 *    `<framework id>:<sha1(pytest full name)>` on pytest.
 *
 * Jest runs its own ladder: explicit id (truncated), title marker, then a hash of [Input.hashParts].
 *
 * Parameterized tests hash their signature without the display name; a non-parameterized test
 * without a display name stays unresolved.
 *
 * A [Blocker] reported by the adapter stops the ladder at its step with an unresolved result.
 */
object Attribution {
  /** Where an attributed id came from. */
  enum class Source { EXPLICIT, TITLE, ALLURE, SIGNATURE, UNRESOLVED }

  /**
   * Result. [externalId] is non-null for resolved cases and null only for an unresolved one; the
   * [source] records where the id came from and the [blocker] names what stopped the ladder.
   * [dynamic] flags ids containing `{` or `}`.
   */
  data class Result(
    val externalId: String?,
    val source: Source,
    val blocker: Blocker? = null,
  ) {
    /**
     * A null id, which means the result is unresolved, always reports false.
     */
    val dynamic: Boolean
      get() = externalId?.let { "{" in it || "}" in it } ?: false
  }

  /** Inputs the ladder needs. */
  data class Input(
    val framework: Framework?,
    val fqcn: String,
    val methodName: String,
    val methodParamTypes: String,
    val displayName: String?,
    val parameterized: Boolean,
    val explicitId: String? = null,
    val allureId: String? = null,
    /** Stops the ladder at the explicit-id step. */
    val explicitIdBlocker: Blocker? = null,
    /** Each of these stops the ladder at its own step. */
    val titleBlocker: Blocker? = null,
    val allureIdBlocker: Blocker? = null,
    val hashBlocker: Blocker? = null,
    /**
     * Parts hashed into the Jest fallback id as `jest:<sha1(wellFormed(parts.join("\n")))>`.
     * Null leaves the Jest case unresolved.
     */
    val hashParts: List<String>? = null,
  )

  fun resolve(input: Input): Result {
    // Jest has its own ladder.
    if (input.framework == Framework.JEST) return resolveJest(input)
    val pytest = input.framework == Framework.PYTEST
    /**
     * The same stripping function is applied to both the explicit id and the Allure id, so both
     * steps normalise ids the same way.
     */
    val strip: (String) -> String = if (pytest) ::stripPytest else ::stripDefault

    // (1) explicit id, stripped for the framework
    input.explicitIdBlocker?.let { return unresolved(it) }
    /**
     * An id that strips down to an empty string falls through to the title step instead of
     * producing an empty id.
     */
    input.explicitId?.let(strip)?.takeIf { it.isNotEmpty() }?.let {
      return Result(it, Source.EXPLICIT)
    }

    // (2) a stable id marker present in the current display/titlePath text.
    input.titleBlocker?.let { return unresolved(it) }
    extractIdInTitle(input.displayName)?.let { id -> return Result(id, Source.TITLE) }

    // (3) Allure id.
    input.allureIdBlocker?.let { return unresolved(it) }
    input.allureId?.let(strip)?.takeIf { it.isNotEmpty() }?.let {
      return Result("ALLURE-$it", Source.ALLURE)
    }

    // (4) stable signature fallback. Pytest hashes its full name.
    input.hashBlocker?.let { return unresolved(it) }
    /**
     * A missing framework only matters once every earlier step has missed, because the fallback id
     * needs the framework's id as its prefix.
     */
    val framework = input.framework ?: return unresolved(Blocker.UNKNOWN_FRAMEWORK)
    if (pytest) {
      // Pytest ignores the parameter types, the display name and the parameterized flag. For
      // example, fqcn "tests/test_a.py::TestX" with method "test_y" hashes
      // "tests/test_a.py.TestX#test_y".
      val signature = pytestFullName(input.fqcn, input.methodName)
      return Result(fallbackExternalId(signature, framework), Source.SIGNATURE)
    }
    // A non-parameterized test needs a display name to be labelled.
    if (!input.parameterized && input.displayName == null) {
      // Parameterized tests may lack a display name, because their signature never includes it.
      return unresolved(Blocker.NAME_NOT_LITERAL)
    }
    val sig =
      stableSignature(
        input.fqcn,
        input.methodName,
        input.methodParamTypes,
        input.displayName,
        input.parameterized,
      )
    return Result(fallbackExternalId(sig, framework), Source.SIGNATURE)
  }

  private val ID_IN_TITLE = Regex("""(?:\[|@)DOQA[-:](\d+)]?""")
  /**
   * The pattern is a lowercase framework id, a colon, then exactly 40 lowercase hex characters,
   * which is the length of the sha1Hex output.
   */
  private val GENERATED_ID = Regex("""^[a-z0-9-]+:[0-9a-f]{40}$""")

  /** Longest explicit Jest id kept; longer ids are truncated. */
  const val MAX_EXTERNAL_ID = 255

  private fun resolveJest(input: Input): Result {
    input.explicitIdBlocker?.let { return unresolved(it) }
    // Unlike the other ladder, a Jest explicit id is never stripped, only cut to 255 characters.
    // An empty or null id moves on to the title step.
    val explicit = input.explicitId ?: ""
    if (explicit.isNotEmpty()) {
      return Result(explicit.take(MAX_EXTERNAL_ID), Source.EXPLICIT)
    }

    input.titleBlocker?.let { return unresolved(it) }
    // Jest has no Allure step, so allureId and allureIdBlocker are ignored here.
    extractIdInTitle(input.displayName)?.let { id -> return Result(id, Source.TITLE) }

    input.hashBlocker?.let { return unresolved(it) }
    // An empty list is not null: it hashes the empty string and still resolves.
    val parts = input.hashParts ?: return unresolved(Blocker.UNKNOWN_FRAMEWORK)
    return Result("jest:" + sha1Hex(wellFormed(parts.joinToString("\n"))), Source.SIGNATURE)
  }

  private fun unresolved(blocker: Blocker): Result = Result(null, Source.UNRESOLVED, blocker)

  /** Python's `str.strip()`: trims the characters Python counts as whitespace. */
  private fun stripPytest(value: String): String =
    value.trim { it in '\t'..'\r' || it in '\u001C'..'\u0020' || it == '\u0085' || Character.isSpaceChar(it) }

  /** Java's `String.strip()`: trims what [Character.isWhitespace] accepts. */
  private fun stripDefault(value: String): String = value.trim { Character.isWhitespace(it) }

  /**
   * Extracts an id marker (`[DOQA-42]` / `@DOQA:42`, normalized to `DOQA-42`) from
   * a test title path, else null.
   */
  fun extractIdInTitle(displayName: String?): String? {
    if (displayName == null) return null
    val m = ID_IN_TITLE.find(displayName) ?: return null
    return "DOQA-" + m.groupValues[1]
  }

  /**
   * The stable probe-subject signature: class, method and parameter types. The display name is
   * appended only for non-parameterized tests.
   */
  fun stableSignature(
    fqcn: String?,
    methodName: String?,
    methodParamTypes: String?,
    displayName: String?,
    parameterized: Boolean,
  ): String {
    // For example, fqcn "a.B", method "m", params "int" and display name "shows x" on a
    // non-parameterized test produce "a.B#m(int)#shows x". The parameter types are dropped
    // whenever the method name is empty.
    val sb = StringBuilder(fqcn ?: "")
    val mname = methodName.orEmpty()
    if (mname.isNotEmpty()) {
      sb.append('#').append(mname)
      val params = methodParamTypes?.javaTrim() ?: ""
      if (params.isNotEmpty()) sb.append('(').append(params).append(')')
    }
    if (!parameterized) {
      val dn = displayName?.javaTrim().orEmpty()
      if (dn.isNotEmpty()) sb.append('#').append(dn)
    }
    return sb.toString()
  }

  fun pytestFullName(fqcn: String, methodName: String): String =
    when {
      // When one part is empty, the other is returned unchanged and no "#" separator is added.
      fqcn.isEmpty() -> methodName
      methodName.isEmpty() -> fqcn
      else -> fqcn.replace("::", ".") + "#" + methodName
    }

  fun fallbackExternalId(signature: String, framework: Framework): String =
    "${framework.id}:${sha1Hex(signature)}"

  fun isGeneratedExternalId(externalId: String): Boolean = GENERATED_ID.matches(externalId)

  /** Replaces unpaired surrogates with U+FFFD so the text encodes to UTF-8 predictably. */
  private fun wellFormed(value: String): String {
    // Text with no surrogates at all is returned as is, without copying.
    if (value.none(Char::isSurrogate)) return value
    val out = StringBuilder(value.length)
    var index = 0
    while (index < value.length) {
      val ch = value[index]
      // A valid high-low pair is copied intact. A lone high surrogate, or a low surrogate without
      // a preceding high one, becomes U+FFFD.
      if (ch.isHighSurrogate() && index + 1 < value.length && value[index + 1].isLowSurrogate()) {
        out.append(ch).append(value[index + 1])
        index += 2
      } else {
        out.append(if (ch.isSurrogate()) '\uFFFD' else ch)
        index += 1
      }
    }
    return out.toString()
  }

  private fun sha1Hex(s: String): String {
    // A new digest is created on every call, so no MessageDigest state is shared between calls.
    val md = MessageDigest.getInstance("SHA-1")
    val d = md.digest(s.toByteArray(StandardCharsets.UTF_8))
    val sb = StringBuilder(d.size * 2)
    for (b in d) {
      // Masking maps the signed byte into 0..255. Padding values below 16 keeps every byte at two
      // characters, so 0x0a becomes "0a" and the output always has 40 characters.
      val v = b.toInt() and 0xff
      if (v < 16) sb.append('0')
      sb.append(Integer.toHexString(v))
    }
    return sb.toString()
  }
}
