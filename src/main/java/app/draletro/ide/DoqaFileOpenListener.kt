package app.draletro.ide

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * При открытии файла асинхронно подтягиваем статусы автотестов из DoQA. Срабатывает только при
 * включённом автообновлении и заданном base URL в [DoqaSettings]; неподдерживаемые файлы
 * (см. [DoqaScanning.isSupported]) и файлы без тестов пропускаются.
 */
class DoqaFileOpenListener(private val project: Project) : FileEditorManagerListener {

    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        val settings = DoqaSettings.getInstance()
        // Доступна ли интеграция: включено автообновление и заполнен адрес сервера.
        if (!settings.autoRefresh || settings.baseUrl.isBlank()) return
        if (!DoqaScanning.isSupported(file)) return
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        // Файл разбирается до запуска фоновой задачи.
        val scan = DoqaScanning.scan(project, file, document) ?: return
        // A file with no tests starts no background task.
        if (scan.tests.isEmpty()) return

        // The third argument makes the task cancellable by the user.
        object : Task.Backgroundable(project, "DoQA: статусы автотестов…", true) {
            override fun run(indicator: ProgressIndicator) {
                // The third argument, false, is passed unchanged to refresh; what it controls is
                // decided there.
                DoqaCoverageService.getInstance(project).refresh(file, scan, false)
            }
        }.queue()
    }
}
