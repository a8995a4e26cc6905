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
    internal val `lambda$_44220802`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.mobile_chat)
        )
    }
    /**
     * The RowScope receiver means the Text is placed as a child of the caller's Row, for example a
     * button's content row. RowScope modifiers such as weight or align would be usable here,
     * though none is applied.
     */
    internal val `lambda$507901471`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.back)
        )
    }
    internal val `lambda$1214355513`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.retry)
        )
    }
    internal val `lambda$_1743588417`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.create_character)
        )
    }
    internal val `lambda$1869693673`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.open)
        )
    }
    internal val `lambda$1097689476`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.create_another_character)
        )
    }
    /**
     * Shows the same back label as the field at the top of the button labels, but it is a separate
     * instance. Any slot that refers to this field must be changed before the field is removed.
     */
    internal val `lambda$1293084583`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.back)
        )
    }
    /**
     * A literal rather than a resource, so it reads the same under every device locale, unlike the
     * stringResource labels around it. The text means "choose avatar".
     */
    internal val `lambda$_1096053192`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "选择头像"
        )
    }
    /**
     * Literal meaning "remove", rendered unchanged in every locale.
     */
    internal val `lambda$1937507090`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "移除"
        )
    }
    /**
     * Literal meaning "choose character background".
     */
    internal val `lambda$231221115`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "选择角色背景"
        )
    }
    /**
     * Literal meaning "remove background"; like the three above, it is a RowScope slot for button
     * content.
     */
    internal val `lambda$_1952033707`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "移除背景"
        )
    }
    /**
     * No receiver, unlike the button labels, so this label fits a slot that is not laid out in a
     * Row.
     */
    internal val `lambda$_1774816438`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.read_replies)
        )
    }
    /**
     * contentDescription is null, so accessibility services treat the icon as decorative and rely
     * on the nearby text label. The size modifier fixes it at 20.dp whatever the vector's own size
     * is.
     */
    internal val `lambda$_451502553`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = com.galvatia.product.android.ui.design.AppIcons.volume,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(20.dp)
        )
    }
    internal val `lambda$_1290966029`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.web_search)
        )
    }
    /**
     * Same pattern as the volume icon: decorative, with no description, and fixed at 20.dp.
     */
    internal val `lambda$_896642160`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = com.galvatia.product.android.ui.design.AppIcons.search,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(20.dp)
        )
    }
    internal val `lambda$_860630264`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.retry)
        )
    }
    internal val `lambda$2074872181`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.back)
        )
    }
    /**
     * RowScope label for the control that asks for older messages.
     */
    internal val `lambda$_1654483693`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.load_older_messages)
        )
    }
    // "Replying" indicator row: small spinner followed by the status text
    internal val `lambda$_922321820`: @Composable () -> Unit = {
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
    internal val `lambda$2123799810`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "重命名"
        )
    }
    /**
     * Colored with colorScheme.error to mark a delete action. The color is read from the theme
     * when composed, so it changes with the active scheme.
     */
    internal val `lambda$_1929771605`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "删除",
            color = androidx.compose.material3.MaterialTheme.colorScheme.error
        )
    }
    /**
     * Literal meaning "new branch (copy current branch)", as RowScope content.
     */
    internal val `lambda$2028586682`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "新建分支（复制当前分支）"
        )
    }
    /**
     * Literal meaning "save", as RowScope content.
     */
    internal val `lambda$761016244`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "保存"
        )
    }
    /**
     * Literal meaning "cancel". Other fields show the same text, but each is its own instance.
     */
    internal val `lambda$_1337727758`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "取消"
        )
    }
    /**
     * Literal meaning "rename branch", with no receiver.
     */
    internal val `lambda$_793211507`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "重命名分支"
        )
    }
    /**
     * Literal meaning "name".
     */
    internal val `lambda$_740368174`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "名称"
        )
    }
    /**
     * Literal meaning "create", as RowScope content.
     */
    internal val `lambda$1667298380`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "创建"
        )
    }
    internal val `lambda$1883338702`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "取消"
        )
    }
    /**
     * Literal meaning "new branch", with no receiver.
     */
    internal val `lambda$1776815379`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "新建分支"
        )
    }
    internal val `lambda$_1651832850`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "名称"
        )
    }
    /**
     * Shows the same text and error color as the earlier delete label. The RowScope receiver makes
     * it fit button content instead of a slot without a receiver.
     */
    internal val `lambda$_987624483`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "删除",
            color = androidx.compose.material3.MaterialTheme.colorScheme.error
        )
    }
    internal val `lambda$754018715`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "取消"
        )
    }
    /**
     * Literal meaning "delete branch".
     */
    internal val `lambda$48125814`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "删除分支"
        )
    }
    /**
     * Resource-backed continue label, laid out in a Row.
     */
    internal val `lambda$1858258454`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.continue_action)
        )
    }
    internal val `lambda$_2098205672`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.cancel)
        )
    }
    /**
     * Title text for the camera permission explanation.
     */
    internal val `lambda$_385501283`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.camera_permission_title)
        )
    }
    internal val `lambda$_216249698`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.camera_permission_explanation)
        )
    }
    internal val `lambda$1424294773`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.open_settings)
        )
    }
    internal val `lambda$1762797943`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.cancel)
        )
    }
    /**
     * Title for the case where camera access is denied. Its body text follows in the next field.
     */
    internal val `lambda$_819464964`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.camera_denied_title)
        )
    }
    internal val `lambda$_650213379`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.camera_denied_explanation)
        )
    }
    /**
     * Continue label, a separate instance from the other continue field.
     */
    internal val `lambda$990331092`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.continue_action)
        )
    }
    internal val `lambda$1328834262`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.cancel)
        )
    }
    /**
     * Microphone counterparts of the camera fields begin here, built the same way.
     */
    internal val `lambda$_1253428645`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.microphone_permission_title)
        )
    }
    internal val `lambda$_1084177060`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.microphone_permission_explanation)
        )
    }
    internal val `lambda$556367411`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.open_settings)
        )
    }
    internal val `lambda$894870581`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.cancel)
        )
    }
    /**
     * Title for the case where microphone access is denied.
     */
    internal val `lambda$_1687392326`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.microphone_denied_title)
        )
    }
    internal val `lambda$_1518140741`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.microphone_denied_explanation)
        )
    }
    /**
     * Receiver-less label for regenerating in a new branch.
     */
    internal val `lambda$1737439343`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.regenerate_in_new_branch)
        )
    }
    /**
     * Copy label with no receiver.
     */
    internal val `lambda$_1357966252`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.copy)
        )
    }
    internal val `lambda$1959683367`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.retry)
        )
    }
    /**
     * RowScope label for stepping to the previous image.
     */
    internal val `lambda$_1036716556`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.image_previous)
        )
    }
    /**
     * RowScope label for stepping to the next image.
     */
    internal val `lambda$1404011933`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.image_next)
        )
    }
    /**
     * RowScope close label. Like every field here, it takes no input and reads only a resource.
     */
    internal val `lambda$1997500604`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.close)
        )
    }
}
