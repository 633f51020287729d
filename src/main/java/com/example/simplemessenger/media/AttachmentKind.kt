package com.example.simplemessenger.media

/**
 * Как показывать вложение в ленте. Имя в нижнем регистре хранится в message_attachments.kind.
 */
enum class AttachmentKind { FILE, IMAGE, VIDEO, VOICE, AUDIO_OTHER }
