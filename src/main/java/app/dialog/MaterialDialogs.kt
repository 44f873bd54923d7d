/*
 * Builds a Material alert dialog from an AdsHelper's title, message and optional button labels,
 * then shows it and recolours its buttons. showDialog is the public entry point. createDialog
 * wires each button and the dismiss listener to small forwarders that pass the same state object
 * back to the caller's callbacks. tintButtons runs only after show().
 */
package app.dialog

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.rustore.sdk.coreui.R

/**
 * Gives the negative, neutral and positive buttons one text colour and one background colour in
 * turn.
 */
private fun tintButtons(
    materialAlertDialog: AlertDialog,
    textColor: Int,
    backgroundColor: Int
) {
    materialAlertDialog.run {
        intArrayOf(
            AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL,
            AlertDialog.BUTTON_POSITIVE
        ).forEach {
            getButton(it).apply {
                setTextColor(textColor)
                setBackgroundColor(backgroundColor)
            }
        }
    }
}

private fun createDialog(
    context: Context,
    state: AdsHelper,
    onConfirmClick: (AdsHelper) -> Unit,
    onCancelClick: (AdsHelper) -> Unit,
    onDismissAction: (AdsHelper) -> Unit
): AlertDialog {
    // Every view the builder creates takes the theme overlay applied to this wrapped context.
    val wcontext = ContextThemeWrapper(context, R.style.a)
    return MaterialAlertDialogBuilder(wcontext).run {

        setTitle(state.title())
        setMessage(state.message())

        // A null label leaves that button out, so a state with no labels gives a dialog with only
        // a title and a message.
        state.positiveLabel()?.also {
            setPositiveButton(it) {
                    dialog, which ->
                onPositiveClick(onConfirmClick, state, dialog, which)
            }
        }

        state.negativeLabel()?.also {
            setNegativeButton(it) {
                    dialog, which ->
                onNegativeClick(onCancelClick, state, dialog, which)
            }
        }

        // The dismiss listener fires on every close, including after a button click, so
        // onDismissAction can follow onConfirmClick or onCancelClick for the same state.
        setOnDismissListener { dialog ->
            onDismiss(onDismissAction, state, dialog)
        }

        create()
    }
}

/**
 * The forwarders ignore the dialog and the button id and pass on only the state.
 */
private fun onPositiveClick(
    onConfirmClick: (AdsHelper) -> Unit,
    state: AdsHelper,
    dialog: DialogInterface,
    which: Int
) {
    onConfirmClick(state)
}

private fun onNegativeClick(
    onCancelClick: (AdsHelper) -> Unit,
    state: AdsHelper,
    dialog: DialogInterface,
    which: Int
) {
    onCancelClick(state)
}

private fun onDismiss(
    onDismissAction: (AdsHelper) -> Unit,
    state: AdsHelper,
    dialog: DialogInterface
) {
    onDismissAction(state)
}

fun showDialog(
    context: Context,
    state: AdsHelper,
    onConfirmClick: (AdsHelper) -> Unit,
    onCancelClick: (AdsHelper) -> Unit = {},
    onDismiss: (AdsHelper) -> Unit = {},
) {
    createDialog(
        context, state,
        onConfirmClick, onCancelClick, onDismiss
    ) .apply {
        // show() comes first because AlertDialog creates its buttons only when shown, and
        // getButton needs them. The button background is made transparent.
        show()
        tintButtons(
            this,
            context.getColor(R.color.a),
            context.getColor(android.R.color.transparent)
        )
    }
}
