package com.example.simplemessenger.media

object MessageMediaUtils {

    private val imageExt = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")
    private val videoExt = setOf("mp4", "webm", "mkv", "3gp", "mov", "avi")
    // Форматы, в которые пишет диктофон: голосовые сообщения.
    private val voiceExt = setOf("m4a", "aac", "ogg", "oga", "opus", "amr")
    private val audioExt = setOf("mp3", "wav", "flac", "wma", "mid", "midi")

    /**
     * Вид вложения по расширению имени файла, без учёта регистра. Нет имени или расширение
     * неизвестно — FILE.
     */
    fun attachmentKind(fileName: String?): AttachmentKind {
        val ext = fileName?.substringAfterLast('.', "")?.trim()?.lowercase().orEmpty()
        return when (ext) {
            in imageExt -> AttachmentKind.IMAGE
            in videoExt -> AttachmentKind.VIDEO
            in voiceExt -> AttachmentKind.VOICE
            in audioExt -> AttachmentKind.AUDIO_OTHER
            else -> AttachmentKind.FILE
        }
    }
}
