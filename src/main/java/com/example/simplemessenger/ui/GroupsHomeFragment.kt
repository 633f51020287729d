package com.example.simplemessenger.ui

import androidx.fragment.app.Fragment

/** Экран ещё не собран: пока только класс, который открывает хаб контактов. */
class GroupsHomeFragment : Fragment()
