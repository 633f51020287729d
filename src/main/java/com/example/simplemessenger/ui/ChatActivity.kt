package com.example.simplemessenger.ui

import androidx.appcompat.app.AppCompatActivity

/** Экран ещё не собран: пока только класс, который открывают другие экраны. */
class ChatActivity : AppCompatActivity()
