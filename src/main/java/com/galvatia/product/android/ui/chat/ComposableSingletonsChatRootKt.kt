/*
 * Holds fixed Compose content for the chat screen as ready-made lambdas: button labels, dialog
 * titles and bodies, menu item labels, a progress row and two small icons. Each field is built
 * once when the object is first used, so every composition that passes a field as a slot gets the
 * same instance, and Compose can skip that slot when nothing else changes. Fields typed
 * RowScope.() -> Unit fit Material3 slots whose content is laid out in a Row, such as Button or
 * TextButton content. Plain () -> Unit fields fit slots with no receiver, such as dialog titles
 * and text or menu item labels. No field takes parameters or reads state beyond resources and the
 * theme, so callers need no particular call order.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.galvatia.product.android.R

/**
 * Accessing any field first initializes the object under JVM class-loading rules, and every field
 * is created at that point. None of the lambdas captures a value, which is what lets one instance
 * be shared by every caller.
 */
internal object ComposableSingletonsChatRootKt {
    /**
     * stringResource looks up the id against the current configuration during composition, so the
     * label is read again when the locale changes. There is no receiver, so this fits a slot that
     * is not a RowScope.
     */
    internal val chatTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.mobile_chat)
        )
    }
    /**
     * The RowScope receiver means the Text is placed as a child of the caller's Row, for example a
     * button's content row. RowScope modifiers such as weight or align would be usable here,
     * though none is applied.
     */
    internal val loadFailedBackLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.back)
        )
    }
    internal val loadFailedRetryLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.retry)
        )
    }
    internal val createCharacterLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.create_character)
        )
    }
    internal val openCharacterLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.open)
        )
    }
    internal val createAnotherLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.create_another_character)
        )
    }
    /**
     * Shows the same back label as the field at the top of the button labels, but it is a separate
     * instance. Any slot that refers to this field must be changed before the field is removed.
     */
    internal val createdBackLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.back)
        )
    }
    /**
     * A literal rather than a resource, so it reads the same under every device locale, unlike the
     * stringResource labels around it. The text means "choose avatar".
     */
    internal val pickAvatarLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "选择头像"
        )
    }
    /**
     * Literal meaning "remove", rendered unchanged in every locale.
     */
    internal val removeAvatarLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "移除"
        )
    }
    /**
     * Literal meaning "choose character background".
     */
    internal val pickBackgroundLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "选择角色背景"
        )
    }
    /**
     * Literal meaning "remove background"; like the three above, it is a RowScope slot for button
     * content.
     */
    internal val removeBackgroundLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "移除背景"
        )
    }
    /**
     * No receiver, unlike the button labels, so this label fits a slot that is not laid out in a
     * Row.
     */
    internal val readRepliesLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.read_replies)
        )
    }
    /**
     * contentDescription is null, so accessibility services treat the icon as decorative and rely
     * on the nearby text label. The size modifier fixes it at 20.dp whatever the vector's own size
     * is.
     */
    internal val readRepliesIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = com.galvatia.product.android.ui.design.AppIcons.volume,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(20.dp)
        )
    }
    internal val webSearchLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.web_search)
        )
    }
    /**
     * Same pattern as the volume icon: decorative, with no description, and fixed at 20.dp.
     */
    internal val webSearchIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = com.galvatia.product.android.ui.design.AppIcons.search,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(20.dp)
        )
    }
    internal val readFailedRetryLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.retry)
        )
    }
    internal val readFailedBackLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.back)
        )
    }
    /**
     * RowScope label for the control that asks for older messages.
     */
    internal val loadOlderLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.load_older_messages)
        )
    }
    // "Replying" indicator row: small spinner followed by the status text
    internal val replyingIndicator: @Composable () -> Unit = {
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.padding(
                horizontal = 16.dp,
                vertical = 14.dp
            ),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)
        ) {
            // A 14.dp spinner with a 1.5.dp stroke, which keeps it about the height of bodySmall
            // text. CenterVertically lines up the centers of the two children, and spacedBy puts
            // 10.dp between them.
            androidx.compose.material3.CircularProgressIndicator(
                modifier = androidx.compose.ui.Modifier.size(14.dp),
                strokeWidth = 1.5.dp
            )
            // Style and color are read from MaterialTheme during composition, so the text follows
            // the active typography and color scheme.
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.chat_replying),
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
    /**
     * Literal meaning "rename", with no receiver.
     */
    internal val renameBranchItem: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "重命名"
        )
    }
    /**
     * Colored with colorScheme.error to mark a delete action. The color is read from the theme
     * when composed, so it changes with the active scheme.
     */
    internal val deleteBranchItem: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "删除",
            color = androidx.compose.material3.MaterialTheme.colorScheme.error
        )
    }
    /**
     * Literal meaning "new branch (copy current branch)", as RowScope content.
     */
    internal val newBranchLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "新建分支（复制当前分支）"
        )
    }
    /**
     * Literal meaning "save", as RowScope content.
     */
    internal val renameBranchSaveLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "保存"
        )
    }
    /**
     * Literal meaning "cancel". Other fields show the same text, but each is its own instance.
     */
    internal val renameBranchCancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "取消"
        )
    }
    /**
     * Literal meaning "rename branch", with no receiver.
     */
    internal val renameBranchTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "重命名分支"
        )
    }
    /**
     * Literal meaning "name".
     */
    internal val renameBranchNameLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "名称"
        )
    }
    /**
     * Literal meaning "create", as RowScope content.
     */
    internal val createBranchConfirmLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "创建"
        )
    }
    internal val createBranchCancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "取消"
        )
    }
    /**
     * Literal meaning "new branch", with no receiver.
     */
    internal val createBranchTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "新建分支"
        )
    }
    internal val createBranchNameLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "名称"
        )
    }
    /**
     * Shows the same text and error color as the earlier delete label. The RowScope receiver makes
     * it fit button content instead of a slot without a receiver.
     */
    internal val deleteBranchConfirmLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "删除",
            color = androidx.compose.material3.MaterialTheme.colorScheme.error
        )
    }
    internal val deleteBranchCancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "取消"
        )
    }
    /**
     * Literal meaning "delete branch".
     */
    internal val deleteBranchTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "删除分支"
        )
    }
    /**
     * Resource-backed continue label, laid out in a Row.
     */
    internal val cameraPermissionContinueLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.continue_action)
        )
    }
    internal val cameraPermissionCancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.cancel)
        )
    }
    /**
     * Title text for the camera permission explanation.
     */
    internal val cameraPermissionTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.camera_permission_title)
        )
    }
    internal val cameraPermissionText: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.camera_permission_explanation)
        )
    }
    internal val cameraDeniedSettingsLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.open_settings)
        )
    }
    internal val cameraDeniedCancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.cancel)
        )
    }
    /**
     * Title for the case where camera access is denied. Its body text follows in the next field.
     */
    internal val cameraDeniedTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.camera_denied_title)
        )
    }
    internal val cameraDeniedText: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.camera_denied_explanation)
        )
    }
    /**
     * Continue label, a separate instance from the other continue field.
     */
    internal val micPermissionContinueLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.continue_action)
        )
    }
    internal val micPermissionCancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.cancel)
        )
    }
    /**
     * Microphone counterparts of the camera fields begin here, built the same way.
     */
    internal val micPermissionTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.microphone_permission_title)
        )
    }
    internal val micPermissionText: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.microphone_permission_explanation)
        )
    }
    internal val micDeniedSettingsLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.open_settings)
        )
    }
    internal val micDeniedCancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.cancel)
        )
    }
    /**
     * Title for the case where microphone access is denied.
     */
    internal val micDeniedTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.microphone_denied_title)
        )
    }
    internal val micDeniedText: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.microphone_denied_explanation)
        )
    }
    /**
     * Receiver-less label for regenerating in a new branch.
     */
    internal val regenerateItem: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.regenerate_in_new_branch)
        )
    }
    /**
     * Copy label with no receiver.
     */
    internal val copyItem: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.copy)
        )
    }
    internal val retryItem: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.retry)
        )
    }
    /**
     * RowScope label for stepping to the previous image.
     */
    internal val previousImageLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.image_previous)
        )
    }
    /**
     * RowScope label for stepping to the next image.
     */
    internal val nextImageLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.image_next)
        )
    }
    /**
     * RowScope close label. Like every field here, it takes no input and reads only a resource.
     */
    internal val closeViewerLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.close)
        )
    }
}
