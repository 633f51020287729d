package com.example.simplemessenger.ui

import com.example.simplemessenger.domain.GroupMessage

import kotlinx.coroutines.flow.FlowCollector

/** The collector that [observeMessagesLoop] hands the group's messages to; [MessagesCollector] shows them. */
class ObserveMessagesCollector(parent: GroupChatActivity) :
    FlowCollector<List<GroupMessage>> by MessagesCollector(parent)
