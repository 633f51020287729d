package com.example.simplemessenger.ui

import android.content.Intent
import android.widget.Toast
import com.example.simplemessenger.R
import com.example.simplemessenger.domain.GroupDetail
import kotlinx.coroutines.CancellationException

internal suspend fun GroupDetailsActivity.showDetail(detail: GroupDetail?) {
    if (detail != null) {
        // Stored only on success; a null refresh leaves the last good detail in place.
        currentDetail = detail
        supportActionBar?.title = detail.group.name
        tvName.text = detail.group.name
        tvCode.text = getString(R.string.groups_code_fmt, detail.group.joinCode)
        tvMode.text = if (detail.group.allCanWrite)
            getString(R.string.groups_all_can_write)
        else
            getString(R.string.groups_owner_only_write)
        // Exact string match; any other role value hides owner controls.
        val isOwner = detail.group.myRole == "owner"
        renderOwnerControls(isOwner)
        // Кнопка mute-all показывает ИНВЕРТИРОВАННОЕ текущее состояние:
        // тап переключает. Когда all_can_write=true → надпись
        // «замьютить всех»; когда false → «размьютить всех».
        btnMuteAll.text = if (detail.group.allCanWrite)
            getString(R.string.groups_mute_all)
        else
            getString(R.string.groups_unmute_all)
        adapter.submit(detail.members, isOwner)
    } else {
        // Refresh вернул null: либо группа удалена, либо любая ошибка.
        // Проверяем Room — если строка группы жива, значит группа в
        // порядке, просто не удалось обновиться. Если удалена,
        // показываем тост, сообщаем об этом вызывающему экрану и закрываемся.
        renderOwnerControls(false)
        // A lookup that fails proves no deletion: it is reported as a failed refresh, and a
        // cancellation goes on.
        val deleted = try {
            appContainer.getDatabase().groupDao().get(currentUserId, groupId) == null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        if (deleted) {
            Toast.makeText(this, R.string.groups_deleted_message, Toast.LENGTH_SHORT).show()
            // Уведомляем вызывающий экран об удалении группы.
            setResult(
                7101,
                Intent().putExtra("group_deleted_id", groupId)
            )
            // The result is set before finish() so it reaches the caller.
            finish()
        } else {
            Toast.makeText(this, R.string.groups_action_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
