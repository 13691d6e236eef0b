/*
 * Holds reusable Compose text slots for dialog titles, messages and buttons. The button slots are
 * RowScope lambdas so they fit a dialog's button parameters. The OK button, title and message read
 * localized string resources, while the update and later buttons show fixed literal text.
 */
package pelvorix.shadowferret.community.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pelvorix.shadowferret.community.R

internal val okButton: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.btn_ok),
    )
}

internal val incompleteTitle: @Composable (() -> Unit) = {
    Text(
        text = stringResource(R.string.dialog_settings_incomplete_title),
    )
}

internal val incompleteMessage: @Composable (() -> Unit) = {
    Text(
        text = stringResource(R.string.dialog_settings_incomplete_msg),
    )
}

internal val updateNowButton: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "立即更新",
    )
}

internal val laterButton: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "稍后再说",
    )
}
