// Stand-in for the IntelliJ Platform (not the real one): the host runtime behind the stand-in classes —
// threads (EDT = AWT event queue, pooled threads, alarms) with a "settled" check, services and their
// persisted state, the project folder's files and documents, editors, git status, passwords, notifications.
package standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ContentIterator
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vcs.AbstractVcs
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.awt.EventQueue
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.swing.JComponent
import javax.swing.JPanel

/** The running host; the stand-in's static entry points (getInstance() and the like) reach it here. */
object StandIn {
    @Volatile
    lateinit var host: Host
}

class Host(projectDir: Path, configDir: Path, private val sink: (String) -> Unit) {
    val projectDir: Path = projectDir.toAbsolutePath().normalize()
    val configDir: Path = configDir.toAbsolutePath().normalize()
    val systemDir: Path = this.configDir.resolve("system")

    // ---------------------------------------------------------------- threads
    private val busy = AtomicInteger()
    private val pool = Executors.newCachedThreadPool(daemon("standin-pooled"))
    private val scheduler = ScheduledThreadPoolExecutor(1, daemon("standin-alarm")).apply { removeOnCancelPolicy = true }

    private fun daemon(name: String): ThreadFactory {
        val n = AtomicInteger()
        return ThreadFactory { r -> Thread(r, "$name-${n.incrementAndGet()}").apply { isDaemon = true } }
    }

    private fun tracked(r: Runnable): Runnable {
        busy.incrementAndGet()
        return Runnable {
            try {
                r.run()
            } catch (t: Throwable) {
                report(t)
            } finally {
                busy.decrementAndGet()
            }
        }
    }

    fun pooled(r: Runnable): Future<*> = pool.submit(tracked(r))

    fun <T> pooled(c: Callable<T>): Future<T> {
        busy.incrementAndGet()
        return pool.submit(Callable {
            try {
                c.call()
            } catch (t: Throwable) {
                report(t)
                throw t
            } finally {
                busy.decrementAndGet()
            }
        })
    }

    fun later(r: Runnable) = EventQueue.invokeLater(tracked(r))

    fun onEdtAndWait(r: Runnable) {
        if (EventQueue.isDispatchThread()) {
            r.run()
            return
        }
        try {
            EventQueue.invokeAndWait(r)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    fun schedule(delayMillis: Long, onEdt: Boolean, r: Runnable): ScheduledFuture<*> {
        busy.incrementAndGet()
        return scheduler.schedule({
            try {
                if (onEdt) later(r) else pooled(r)
            } finally {
                busy.decrementAndGet()
            }
        }, delayMillis.coerceAtLeast(0), TimeUnit.MILLISECONDS)
    }

    /** Stops the host's threads at the end of a session. */
    fun shutdown() {
        scheduler.shutdownNow()
        pool.shutdown()
    }

    fun cancelScheduled(future: ScheduledFuture<*>): Boolean {
        val cancelled = future.cancel(false)
        if (cancelled) busy.decrementAndGet()
        return cancelled
    }

    /** Waits until background tasks, EDT work and pending alarms have settled (or the timeout passes). */
    fun settle(timeoutMillis: Long = System.getProperty("standin.settleTimeoutMs")?.toLongOrNull() ?: 60_000) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            onEdtAndWait {}
            if (busy.get() == 0) {
                onEdtAndWait {}
                if (busy.get() == 0) break
            }
            if (System.currentTimeMillis() > deadline) {
                emit("[still busy after $timeoutMillis ms]")
                break
            }
            Thread.sleep(5)
        }
    }

    // ---------------------------------------------------------------- output
    fun emit(line: String) = synchronized(this) { sink(line) }

    fun emitHtml(prefix: String, html: String) = emit(prefix + unHtml(html))

    fun report(t: Throwable) {
        val cause = generateSequence(t) { it.cause }.last()
        val frame = cause.stackTrace.firstOrNull { it.className.startsWith("app.") } ?: cause.stackTrace.firstOrNull()
        emit("[exception] $cause" + (frame?.let { " at $it" } ?: ""))
    }

    // ---------------------------------------------------------------- platform parts
    val plugin = PluginXml.load()
    val application = ApplicationImpl()
    val vfs = LocalFs()
    val vfsManager = object : VirtualFileManager() {
        override fun findFileByUrl(url: String): VirtualFile? =
            if (url.startsWith("file://")) vfs.findFileByPath(url.removePrefix("file://")) else null
    }
    val documents = Documents()
    val passwords = Passwords(this.configDir.resolve("passwords.json"))
    val git = Git()
    val project = ProjectImpl()
    val projectManager = object : ProjectManager() {
        override val openProjects: Array<Project> get() = if (project.isDisposed) emptyArray() else arrayOf(project)
    }
    val actionManager = object : ActionManager() {
        // Only actions declared in this plugin's plugin.xml are found here, while IntelliJ's
        // ActionManager also returns the platform's own actions.
        override fun getAction(id: String): AnAction? = plugin.actions[id]
    }
    val notificationGroups = object : NotificationGroupManager() {
        override fun getNotificationGroup(groupId: String): NotificationGroup {
            if (groupId !in plugin.notificationGroups) emit("[warning] notification group '$groupId' is not declared in plugin.xml")
            return NotificationGroup(groupId)
        }
    }
    val popupFactory = PopupFactory()
    val fileEditorManager = object : FileEditorManager() {}
    val daemonRestarts = AtomicInteger()
    @Volatile
    var clipboard: String? = null

    fun projectOf(p: Project): ProjectImpl = p as ProjectImpl
    fun moduleRoots(module: Module): ModuleRootManager = (module as ModuleImpl).roots

    fun relativePath(file: VirtualFile): String {
        val path = (file as FileImpl).nio
        return if (path.startsWith(projectDir)) projectDir.relativize(path).toString().replace('\\', '/') else file.path
    }

    private val extensionCache = ConcurrentHashMap<String, List<Any>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> projectExtensions(epName: String, p: Project): List<T> =
        extensionCache.getOrPut(epName) { plugin.extensions(epName.removePrefix("com.intellij.")).map { instantiate(it, project) } } as List<T>

    fun instantiate(className: String, withProject: Project?): Any {
        val c = Class.forName(className, true, javaClass.classLoader)
        c.declaredFields.firstOrNull { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) }?.let { return it.get(null) }
        if (withProject != null) {
            c.declaredConstructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0] == Project::class.java }?.let {
                it.isAccessible = true
                return it.newInstance(withProject)
            }
        }
        return c.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
    }

    // ---------------------------------------------------------------- services and state
    inner class Services(private val owner: Project?, private val storeDir: Path) {
        private val instances = LinkedHashMap<Class<*>, Any>()
        private val gson = GsonBuilder().setPrettyPrinting().create()

        fun <T> get(c: Class<T>): T = synchronized(this) {
            instances[c]?.let { return c.cast(it) }
            // This stub creates only classes annotated @Service, while IntelliJ also provides
            // services that are registered in plugin.xml without the annotation.
            require(c.isAnnotationPresent(Service::class.java)) { "${c.name} is not a @Service" }
            val instance = instantiate(c.name, owner)
            instances[c] = instance
            load(instance)
            c.cast(instance)
        }

        private fun stateClass(c: Class<*>): Class<*>? {
            var k: Class<*>? = c
            while (k != null) {
                for (t in k.genericInterfaces) {
                    if (t is ParameterizedType && t.rawType == PersistentStateComponent::class.java) return t.actualTypeArguments[0] as? Class<*>
                }
                k = k.superclass
            }
            return null
        }

        private fun file(state: State) =
            storeDir.resolve((state.storages.firstOrNull()?.value?.ifEmpty { null } ?: state.name).substringBeforeLast(".xml") + ".json")

        private fun read(file: Path): JsonObject =
            if (Files.exists(file)) JsonParser.parseString(Files.readString(file)).asJsonObject else JsonObject()

        @Suppress("UNCHECKED_CAST")
        private fun load(instance: Any) {
            val state = instance.javaClass.getAnnotation(State::class.java) ?: return
            val component = instance as? PersistentStateComponent<Any> ?: return
            // When no state is saved, the stub just returns, while IntelliJ calls noStateLoaded()
            // on the component.
            val saved = read(file(state)).get(state.name) ?: return
            val type = stateClass(instance.javaClass) ?: return
            component.loadState(gson.fromJson(saved, type))
        }

        fun save() = synchronized(this) {
            for (instance in instances.values) {
                val state = instance.javaClass.getAnnotation(State::class.java) ?: continue
                val value = (instance as? PersistentStateComponent<*>)?.getState() ?: continue
                val file = file(state)
                val json = read(file)
                json.add(state.name, gson.toJsonTree(value))
                val text = gson.toJson(json)
                if (!Files.exists(file) || Files.readString(file) != text) {
                    Files.createDirectories(file.parent)
                    Files.writeString(file, text)
                }
            }
        }

        fun dispose() = synchronized(this) {
            instances.values.filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
        }
    }

    inner class ApplicationImpl : Application {
        val services = Services(null, this@Host.configDir.resolve("options"))
        override fun <T> getService(serviceClass: Class<T>): T = services.get(serviceClass)
        override fun executeOnPooledThread(action: Runnable): Future<*> = pooled(action)
        override fun <T> executeOnPooledThread(action: Callable<T>): Future<T> = pooled(action)
        override fun invokeLater(runnable: Runnable) = later(runnable)
        /**
         * The modality state is ignored here, while IntelliJ holds the runnable back until that
         * modality allows it to run.
         */
        override fun invokeLater(runnable: Runnable, state: ModalityState) = later(runnable)
    }

    // ---------------------------------------------------------------- project, modules, files
    inner class ModuleImpl(override val name: String, root: Path) : Module {
        val roots = object : ModuleRootManager() {
            override val contentRoots: Array<VirtualFile> = arrayOf(vfs.file(root))
        }
    }

    inner class ProjectImpl : Project {
        override val basePath: String = projectDir.toString().replace('\\', '/')
        override val name: String = projectDir.fileName.toString()
        @Volatile
        override var isDisposed = false
        val services = Services(this, projectDir.resolve(".idea"))
        override fun <T> getService(serviceClass: Class<T>): T = services.get(serviceClass)

        val rootManager = object : ProjectRootManager() {
            override val contentRoots: Array<VirtualFile> get() = arrayOf(vfs.file(projectDir))
        }

        /** The project folder is a module; so is each direct sub-folder with its own build or test configuration. */
        val moduleList: List<Module> = listOf(ModuleImpl(name, projectDir)) +
            (Files.list(projectDir).use { s -> s.filter { Files.isDirectory(it) && !excluded(it) }.sorted().toList() })
                .filter { dir -> MODULE_MARKERS.any { Files.exists(dir.resolve(it)) } }
                .map { ModuleImpl(it.fileName.toString(), it) }

        val moduleManager = object : ModuleManager() {
            override val modules: Array<Module> get() = moduleList.toTypedArray()
            override fun findModuleByName(name: String): Module? = moduleList.firstOrNull { it.name == name }
        }

        val fileIndex = object : ProjectFileIndex {
            override fun iterateContent(processor: ContentIterator): Boolean = walk(projectDir, processor)

            private fun walk(dir: Path, processor: ContentIterator): Boolean {
                if (!processor.processFile(vfs.file(dir))) return false
                val children = Files.list(dir).use { s -> s.sorted().toList() }
                for (child in children) {
                    if (Files.isDirectory(child)) {
                        if (!excluded(child) && !walk(child, processor)) return false
                    } else if (!processor.processFile(vfs.file(child))) return false
                }
                return true
            }
        }

        override fun toString() = "Project($name)"
    }

    private fun excluded(dir: Path) = dir.fileName.toString() in EXCLUDED_DIRS

    inner class FileImpl(val nio: Path) : VirtualFile() {
        override val name: String = nio.fileName?.toString() ?: nio.toString()
        override val path: String = nio.toString().replace('\\', '/')
        override val url: String = "file://$path"
        override val isValid: Boolean get() = Files.exists(nio)
        override val isDirectory: Boolean get() = Files.isDirectory(nio)
        /**
         * The stamp here is the file's last-modified time in milliseconds, or 0 when that can't be
         * read, while IntelliJ's VirtualFile stamp is a counter that changes on each modification.
         */
        override val modificationStamp: Long get() = runCatching { Files.getLastModifiedTime(nio).toMillis() }.getOrDefault(0)
    }

    inner class LocalFs : LocalFileSystem() {
        private val cache = ConcurrentHashMap<Path, FileImpl>()

        fun file(path: Path): FileImpl = cache.computeIfAbsent(path.toAbsolutePath().normalize()) { FileImpl(it) }

        override fun findFileByPath(path: String): VirtualFile? {
            val p = runCatching { Path.of(path).toAbsolutePath().normalize() }.getOrNull() ?: return null
            return if (Files.exists(p)) file(p) else null
        }

        fun loadText(file: VirtualFile): String =
            documents.getCachedDocument(file)?.text ?: Files.readString((file as FileImpl).nio)
    }

    class DocumentImpl(text: String, val lineSeparator: String) : Document {
        private val chars = StringBuilder(text)
        private var starts: IntArray? = null
        @Volatile
        override var modificationStamp: Long = STAMPS.incrementAndGet()
            private set
        @Volatile
        var savedStamp = modificationStamp
        val listeners = CopyOnWriteArrayList<(Int, Int, Int) -> Unit>()

        override val text: String get() = synchronized(this) { chars.toString() }
        override val charsSequence: CharSequence get() = text
        override val textLength: Int get() = synchronized(this) { chars.length }
        override val lineCount: Int get() = lineStarts().size

        private fun lineStarts(): IntArray = synchronized(this) {
            starts ?: run {
                val list = ArrayList<Int>().apply { add(0) }
                for (i in chars.indices) if (chars[i] == '\n') list.add(i + 1)
                list.toIntArray().also { starts = it }
            }
        }

        override fun getLineNumber(offset: Int): Int {
            val s = lineStarts()
            if (offset < 0 || offset > textLength) throw IndexOutOfBoundsException("offset $offset, length $textLength")
            var lo = 0
            var hi = s.size - 1
            while (lo < hi) {
                val mid = (lo + hi + 1) / 2
                if (s[mid] <= offset) lo = mid else hi = mid - 1
            }
            return lo
        }

        override fun getLineStartOffset(line: Int): Int = lineStarts()[line]

        override fun getLineEndOffset(line: Int): Int {
            val s = lineStarts()
            return if (line + 1 < s.size) s[line + 1] - 1 else { s[line]; textLength }
        }

        override fun insertString(offset: Int, s: CharSequence) = replace(offset, offset, s)
        override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) = replace(startOffset, endOffset, s)
        override fun deleteString(startOffset: Int, endOffset: Int) = replace(startOffset, endOffset, "")

        /**
         * Edits here need no write action, and listeners hear of a change only after it, as
         * (start, old length, new length). IntelliJ asserts write access and sends DocumentEvents
         * both before and after the change.
         */
        private fun replace(start: Int, end: Int, s: CharSequence) {
            synchronized(this) {
                chars.replace(start, end, s.toString())
                starts = null
                modificationStamp = STAMPS.incrementAndGet()
            }
            listeners.forEach { it(start, end - start, s.length) }
        }
    }

    inner class Documents : FileDocumentManager() {
        private val byFile = LinkedHashMap<VirtualFile, DocumentImpl>()
        private val byDocument = java.util.IdentityHashMap<Document, VirtualFile>()

        @Synchronized
        override fun getDocument(file: VirtualFile): Document? {
            byFile[file]?.let { return it }
            if (!file.isValid || file.isDirectory) return null
            // The file is always decoded as UTF-8, where IntelliJ uses the file's detected
            // charset. A NUL character makes the stub treat the file as binary and return null.
            val raw = String(Files.readAllBytes((file as FileImpl).nio), Charsets.UTF_8)
            if ('\u0000' in raw) return null
            val document = DocumentImpl(raw.replace("\r\n", "\n"), if ("\r\n" in raw) "\r\n" else "\n")
            byFile[file] = document
            byDocument[document] = file
            return document
        }

        @Synchronized
        override fun getCachedDocument(file: VirtualFile): Document? = byFile[file]

        @Synchronized
        override fun getFile(document: Document): VirtualFile? = byDocument[document]

        override fun requestWriting(document: Document, project: Project?): Boolean =
            getFile(document)?.let { Files.isWritable((it as FileImpl).nio) } ?: true

        @Synchronized
        override fun saveAllDocuments() {
            for ((file, document) in byFile) {
                if (document.modificationStamp == document.savedStamp) continue
                Files.writeString((file as FileImpl).nio, document.text.replace("\n", document.lineSeparator))
                document.savedStamp = document.modificationStamp
                emit("[saved] ${relativePath(file)}")
            }
        }
    }

    // ---------------------------------------------------------------- editors
    inner class EditorImpl(val file: VirtualFile, override val document: DocumentImpl) : Editor {
        @Volatile
        var caret = 0
        override val project: Project? get() = this@Host.project
        @Volatile
        override var isDisposed = false
        var lastBanner: String? = null
        var banners: List<JComponent> = emptyList()

        override val caretModel = object : CaretModel {
            override val logicalPosition: LogicalPosition
                get() {
                    val line = document.getLineNumber(caret.coerceAtMost(document.textLength))
                    return LogicalPosition(line, caret - document.getLineStartOffset(line))
                }
            override val offset: Int get() = caret
            override fun moveToOffset(offset: Int) {
                caret = offset.coerceIn(0, document.textLength)
            }
        }

        override val scrollingModel = object : ScrollingModel {
            // Scrolling does nothing in this stub, while IntelliJ moves the editor's view to the
            // caret.
            override fun scrollToCaret(scrollType: ScrollType) {}
        }

        val fileEditor = object : FileEditor {
            override val component: JComponent = JPanel()
            override fun dispose() {}
        }

        init {
            document.listeners.add { start, oldLength, newLength ->
                if (caret >= start + oldLength && caret > start) caret += newLength - oldLength
                else if (caret > start) caret = start
            }
        }

        val psiFile: PsiFile get() = PsiFileImpl(this)
    }

    inner class PsiFileImpl(private val editor: EditorImpl) : PsiFile {
        override val containingFile: PsiFile get() = this
        override val project: Project get() = this@Host.project
        override val text: String get() = editor.document.text
        /**
         * The parent is null here, while a real PsiFile's parent is its PsiDirectory.
         */
        override fun getParent(): PsiElement? = null
        override val virtualFile: VirtualFile get() = editor.file
        override val viewProvider = object : FileViewProvider {
            override val document: Document get() = editor.document
        }
        override val name: String get() = editor.file.name
    }

    /** The element under the caret: the word there, as a child of the file. */
    inner class LeafElement(private val file: PsiFile, override val text: String) : PsiElement {
        override val containingFile: PsiFile get() = file
        override val project: Project get() = this@Host.project
        override fun getParent(): PsiElement = file
    }

    val editors = LinkedHashMap<VirtualFile, EditorImpl>()
    @Volatile
    var editor: EditorImpl? = null

    fun dataContext(): DataContext {
        val e = editor
        return object : DataContext {
            override fun getData(dataId: String): Any? = when (dataId) {
                CommonDataKeys.PROJECT.name -> project
                CommonDataKeys.EDITOR.name -> e
                CommonDataKeys.VIRTUAL_FILE.name -> e?.file
                else -> null
            }
        }
    }

    /** update(), then actionPerformed() when enabled and visible; prints `disabled` otherwise. */
    fun perform(action: AnAction, place: String, dataContext: DataContext = dataContext()) {
        val event = AnActionEvent(dataContext, action.templatePresentation.clone(), place)
        action.update(event)
        if (!event.presentation.isEnabled || !event.presentation.isVisible) {
            emit("disabled")
            return
        }
        action.actionPerformed(event)
    }

    fun runActionById(id: String) {
        val action = plugin.actions[id] ?: return emit("[error] no action $id")
        perform(action, "EditorNotificationPanel")
    }

    // ---------------------------------------------------------------- views (see Ui.kt)
    val ui = Ui(this)

    fun showSettings(configurableClass: Class<*>) = ui.showSettings(configurableClass)
    fun showDialog(dialog: com.intellij.openapi.ui.DialogWrapper) = ui.showDialog(dialog)
    fun closeDialog(dialog: com.intellij.openapi.ui.DialogWrapper) = ui.closeDialog(dialog)
    fun showPopup(popup: StandInPopup) = ui.show(popup)
    fun closePopup(popup: StandInPopup) = ui.close(popup)
    fun updateBannersLater() = later { ui.updateBanners() }
    fun requestAutoPopup(editor: Editor) = ui.requestAutoPopup()
    fun navigate(file: VirtualFile, line: Int, column: Int) = later { ui.navigate(file, line, column) }

    // ---------------------------------------------------------------- prompts, notifications
    val answers = ConcurrentLinkedQueue<String>()

    fun takeAnswer(): String? = answers.poll()

    val notifications = CopyOnWriteArrayList<Notification>()

    fun notify(n: Notification) {
        notifications.add(n)
        emit("[notification ${n.type}] ${n.content}")
        if (n.actions.isNotEmpty()) emit("  actions: " + n.actions.joinToString(" ") { "[${it.templateText}]" })
    }

    // ---------------------------------------------------------------- git
    inner class Git : FileStatusManager() {
        private val root: Path? by lazy {
            runCatching { git(projectDir, "rev-parse", "--show-toplevel").trim().takeIf { it.isNotEmpty() }?.let { Path.of(it).toRealPath() } }.getOrNull()
        }

        private val vcs = object : AbstractVcs("Git") {}

        val manager = object : ProjectLevelVcsManager() {
            override fun getVcsFor(file: VirtualFile?): AbstractVcs? {
                val r = root ?: return null
                val path = runCatching { (file as FileImpl).nio.toRealPath() }.getOrNull() ?: return null
                return if (path.startsWith(r)) vcs else null
            }
        }

        override fun getStatus(file: VirtualFile): FileStatus {
            val path = (file as FileImpl).nio
            // Status comes from running git status on each call. Deleted, renamed and any other
            // change all give MODIFIED, where IntelliJ reports statuses such as DELETED. Empty
            // output or a failing git gives NOT_CHANGED.
            val line = runCatching { git(path.parent, "status", "--porcelain", "--ignored", "--", path.fileName.toString()) }
                .getOrDefault("").lineSequence().firstOrNull { it.isNotBlank() } ?: return FileStatus.NOT_CHANGED
            return when {
                line.startsWith("??") -> FileStatus.UNKNOWN
                line.startsWith("!!") -> FileStatus.IGNORED
                line.startsWith("A") -> FileStatus.ADDED
                else -> FileStatus.MODIFIED
            }
        }

        private fun git(dir: Path, vararg args: String): String {
            val process = ProcessBuilder(listOf("git", "-C", dir.toString()) + args).redirectErrorStream(false).start()
            val out = process.inputStream.use { String(it.readBytes()) }
            process.waitFor(10, TimeUnit.SECONDS)
            return if (process.exitValue() == 0) out else ""
        }
    }

    // ---------------------------------------------------------------- passwords
    class Passwords(private val file: Path) : PasswordSafe() {
        private val gson = GsonBuilder().setPrettyPrinting().create()

        private fun key(a: CredentialAttributes) = a.serviceName + (a.userName?.let { "|$it" } ?: "")

        /**
         * Passwords are stored as plain entries in a JSON file, keyed by service name plus "|user
         * name", not in the OS keychain or KeePass database that PasswordSafe uses.
         */
        private fun read(): JsonObject = if (Files.exists(file)) JsonParser.parseString(Files.readString(file)).asJsonObject else JsonObject()

        @Synchronized
        override fun getPassword(attributes: CredentialAttributes): String? = read().get(key(attributes))?.asString

        @Synchronized
        override fun setPassword(attributes: CredentialAttributes, value: String?) {
            val json = read()
            if (value == null) json.remove(key(attributes)) else json.addProperty(key(attributes), value)
            Files.createDirectories(file.parent)
            Files.writeString(file, gson.toJson(json))
        }
    }

    companion object {
        private val STAMPS = AtomicLong()
        val EXCLUDED_DIRS = setOf(".git", ".idea", ".standin", "node_modules", "target", "__pycache__")
        val MODULE_MARKERS = listOf("pom.xml", "build.gradle", "build.gradle.kts", "package.json", "pyproject.toml", "setup.py", "setup.cfg", "pytest.ini", "tox.ini")

        fun unHtml(html: String): String = html.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n").replace(Regex("<[^>]+>"), "")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&")
    }
}
