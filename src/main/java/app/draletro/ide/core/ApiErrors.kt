package app.draletro.ide.core

// Разбор HTTP 401, который DoQA возвращает на запросы с API-токеном.
object ApiErrors {

    /** Что показать пользователю вместо сырого тела ошибки. */
    data class Verdict(
        /** Готовая фраза для пользователя. */
        val message: String,
        /** true — токен отклонён, пользователю нужно исправить его в настройках. */
        val needsSettings: Boolean,
    )

    /**
     * Где именно получен 401; [what] подставляется в текст сообщения.
     */
    enum class Feature(val what: String) {
        /**
         * Each text is placed right after "для" in the message, so every value is phrased to
         * follow that word.
         */
        HISTORY("истории прогонов"),
        UNLINK("отвязки кейсов"),
        QUARANTINE("карантина"),
    }

    /**
     * Выбирает текст для 401.
     *
     * @param feature где ловили 401 — см. [Feature].
     * @param tokenWorks true ⏤ токен принимается, значит сервер ещё не поддерживает эту
     *   возможность; false ⏤ токен отклонён ⇒ нужно открыть настройки.
     */
    fun unauthorized(feature: Feature, tokenWorks: Boolean): Verdict = when {
        // Only tokenWorks picks the branch. The feature changes the wording alone, and a rejected
        // token always gets the shared TOKEN_REJECTED text with needsSettings set to true.
        tokenWorks ->
            Verdict("Сервер DoQA пока не принимает API-токен для ${feature.what}: эта возможность появится после обновления DoQA", needsSettings = false)
        else -> Verdict(TOKEN_REJECTED, needsSettings = true)
    }

    const val TOKEN_REJECTED = "DoQA отклонил токен: он недействителен или истёк"
}
