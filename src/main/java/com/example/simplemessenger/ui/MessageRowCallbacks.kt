package com.example.simplemessenger.ui

import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.simplemessenger.data.MessageDto
import java.io.File

/**
 * Колбэки из view-holder'а в хост-активность: локальный кэш вложений,
 * голосовые сообщения (UI-байндинг), запрос удаления и
 * сохранение медиа.
 */
interface MessageRowCallbacks {

    /** Гарантирует, что вложение лежит в локальном кэше, и возвращает
     *  готовый файл; null, если скачать или расшифровать не удалось. */
    suspend fun ensureAttachmentCached(msg: MessageDto): File?

    /** Открывает вложение через Intent. */
    fun openAttachmentWithIntent(msg: MessageDto, file: File)

    /** Открывает видео на весь экран. */
    fun openVideoFullscreen(file: File)

    /** Сохраняет вложение в загрузки. */
    fun saveAttachmentToDownloads(msg: MessageDto, file: File)

    /** Сохраняет медиа в галерею. */
    fun saveMediaToGallery(msg: MessageDto, file: File)

    /** Запрос на удаление сообщения. */
    fun requestDeleteMessage(msg: MessageDto)

    /** Привязывает голосовую строку holder'а к файлу: кнопка play и
     *  длительность. */
    fun bindVoiceRow(holder: RecyclerView.ViewHolder, file: File, playBtn: ImageButton, durationView: TextView)

    /** Отвязывает голосовую строку holder'а. */
    fun unbindVoiceRow(holder: RecyclerView.ViewHolder)
}
