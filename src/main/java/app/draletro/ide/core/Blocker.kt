/*
 * Lists the reasons an external id cannot be worked out from the source text, and each constant
 * carries its explanation in reason for display. The constants fall into three groups by the tool
 * their text names: JVM test annotations and runners, pytest module paths, and Jest configs with
 * their describe, each and doqa metadata.
 */
package app.draletro.ide.core

/**
 * Что не даёт вычислить внешний id. Причина выводится словами из [reason].
 */
enum class Blocker(val reason: String) {
    ID_NOT_LITERAL("значение @DoqaId (doqa.id) задано не строковым литералом"),
    NAME_NOT_LITERAL("название теста задано не строковым литералом"),
    ALLURE_ID_NOT_LITERAL("значение @AllureId (allure.id) задано не литералом"),
    UNKNOWN_FRAMEWORK("по импортам не видно, какому фреймворку принадлежит @Test"),
    /**
     * Applies to the factory method as a whole, because each dynamic test it produces gets its own
     * id.
     */
    DYNAMIC_TESTS("@TestFactory: свой id получает каждый динамический тест"),
    ABSTRACT_CLASS("тест объявлен в абстрактном классе или интерфейсе и выполняется под именем наследника"),
    MANGLED_NAME("internal-функция Kotlin: в байткоде у метода другое имя"),
    PARAMETERS("у метода есть параметры, а полных имён их типов в тексте нет"),
    COUNT_NOT_LITERAL("invocationCount или threadPoolSize заданы не числом"),
    /**
     * When the class runner is not recognised, nobody can tell whether the test name belongs in
     * the id, so no id is assumed.
     */
    UNKNOWN_RUNNER("раннер класса плагину незнаком, а от него зависит, входит ли имя теста в id"),
    EXTERNAL_FACTORY("у класса конструктор с параметрами: экземпляры создаёт фабрика вне этого файла"),
    /**
     * Without a pytest rootdir marker file, the module path in the id would change with the launch
     * directory. ROOTDIR_AMBIGUOUS covers the opposite case, where more than one candidate exists.
     */
    ROOTDIR_UNKNOWN(
        "не найден rootdir pytest (pytest.ini, pyproject.toml, tox.ini, setup.cfg " +
            "или setup.py), а без него путь модуля зависит от каталога запуска",
    ),
    ROOTDIR_AMBIGUOUS(
        "выше файла несколько кандидатов в rootdir pytest: путь модуля " +
            "зависит от каталога запуска",
    ),
    PARAM_ID_IN_NAME(
        "номер DOQA в параметрах теста: у разных наборов параметров разные id",
    ),
    OPAQUE_DECORATOR(
        "над doqa.id или allure.id стоит декоратор, который может " +
            "подменить функцию и потерять разметку",
    ),
    CONDITIONAL_DEFINITION(
        "тест объявлен в нескольких ветках условия или try с разной " +
            "разметкой: какое объявление сработает, из текста не узнать",
    ),
    /**
     * Jest: the project comes from the nearest config read as data; the test's place in it from
     * its describe chain, its each rows and its doqa metadata.
     */
    JEST_CONFIG_UNKNOWN(
        "не найден конфиг Jest (jest.config.* или ключ jest в package.json): " +
            "без него не известны проект и rootDir",
    ),
    /**
     * Config lookup fails in three ways: no config is found, a directory holds several, or code
     * computes the value. JEST_PROJECTS covers a config that splits into projects.
     */
    JEST_CONFIG_AMBIGUOUS("в одном каталоге несколько конфигов Jest: какой сработает, зависит от запуска"),
    JEST_CONFIG_NOT_LITERAL("конфиг Jest не читается как данные: его значение вычисляет код"),
    JEST_PROJECTS("в конфиге Jest задан projects: у каждого проекта свои rootDir и имя"),
    JEST_ROOTDIR_NOT_LITERAL("rootDir в конфиге Jest задан не строковым литералом"),
    JEST_PROJECT_NAME_NOT_LITERAL(
        "имя проекта Jest (projectName в withDoqa, doqa.properties или displayName) " +
            "задано не литералом",
    ),
    EACH_ROWS("each: каждая строка данных — отдельный тест со своим именем"),
    DESCRIBE_NOT_LITERAL("название describe задано не строковым литералом"),
    REGISTERED_IN_FUNCTION("тест регистрируется внутри функции: сколько раз и под каким именем, из текста не узнать"),
    RUNTIME_ID("id задаёт или может заменить вызов doqa.metadata во время прогона"),
    METADATA_NOT_LITERAL("метаданные doqa.test заданы не объектным литералом"),
    /**
     * This is the only blocker for a literal value that still cannot be used: an empty id string.
     */
    EMPTY_ID("id в метаданных doqa.test — пустая строка"),
}
