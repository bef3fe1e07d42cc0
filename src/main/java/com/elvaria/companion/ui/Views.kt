/*
 * Extension and top-level helpers that build screens in code without XML layouts: text views,
 * outlined or filled buttons, input fields, spinners, scroll wrappers and styled dialogs, all
 * sized in dp and coloured from the app's colour resources. Small builders such as vertical,
 * labeled and buttonGroup return LinearLayouts that callers fill with full and block, so a screen
 * is made by nesting these calls. The field frame from inputBg is shared by text inputs and
 * spinnerField so both look alike.
 */
package com.elvaria.companion.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.elvaria.companion.R
import kotlin.math.roundToInt

/** Общие view-помощники экранов, собранных в коде. */

fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

/** Вертикальная колонка; [padded] — с полями экрана. */
fun Context.vertical(padded: Boolean = true): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // The same dp(16) value goes to all four sides, so a padded column has an even screen margin.
    if (padded) dp(16).let { setPadding(it, it, it, it) }
}

/**
 * color is a colour resource id, not an ARGB value, and getColor resolves it; all public text
 * helpers pass a font from Fonts and a size in sp.
 */
private fun Context.text(value: String, sizeSp: Float, color: Int, face: android.graphics.Typeface): TextView =
    TextView(this).apply {
        text = value
        textSize = sizeSp
        typeface = face
        setTextColor(getColor(color))
    }

fun Context.heading(text: String): TextView = text(text, 22f, R.color.text, Fonts.displayBold)

fun Context.sectionTitle(text: String): TextView = text(text, 13f, R.color.accent, Fonts.bodySemibold)

fun Context.note(text: String): TextView = text(text, 14f, R.color.text_muted, Fonts.body)

fun fieldLabel(context: Context, text: String): TextView = context.text(text, 13f, R.color.text, Fonts.bodySemibold)

private fun Context.button(text: String, primary: Boolean, onClick: () -> Unit): Button = Button(this).apply {
    this.text = text
    isAllCaps = false
    typeface = Fonts.bodySemibold
    // Primary buttons get on_accent text over an accent fill; secondary ones keep accent text over
    // an outline, so the label always contrasts with the background.
    setTextColor(getColor(if (primary) R.color.on_accent else R.color.accent))
    background = GradientDrawable().apply {
        cornerRadius = dp(8).toFloat()
        // A primary button gets a solid fill, a secondary one only a 1dp stroke, so the screen
        // background shows through it.
        if (primary) setColor(getColor(R.color.accent)) else setStroke(dp(1), getColor(R.color.accent))
    }
    setOnClickListener { onClick() }
}

fun Context.primaryButton(text: String, onClick: () -> Unit): Button = button(text, true, onClick)

fun Context.secondaryButton(text: String, onClick: () -> Unit): Button = button(text, false, onClick)

/** Недоступная кнопка видна бледной. */
fun View.setEnabledStyled(enabled: Boolean) {
    isEnabled = enabled
    // A disabled view is drawn at 40% opacity and does not take clicks.
    alpha = if (enabled) 1f else 0.4f
}

/** Кнопки в ряд равной ширины. */
fun Context.buttonGroup(vararg buttons: Button): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    buttons.forEachIndexed { i, b ->
        addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also {
            // Only buttons after the first get a leading 8dp gap, so the row starts flush with its
            // parent.
            if (i > 0) it.marginStart = dp(8)
        })
    }
}

/** Во всю ширину. */
fun LinearLayout.full(view: View) =
    addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

/** Во всю ширину с отступом сверху. */
fun LinearLayout.block(view: View) = addView(
    view,
    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .also { it.topMargin = context.dp(8) },
)

/** Подпись над полем. */
fun labeled(context: Context, label: String, view: View): LinearLayout = context.vertical(false).apply {
    full(fieldLabel(context, label))
    // The field sits 4dp under its label; labeledFull then adds block's 8dp above the whole pair.
    addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .also { it.topMargin = context.dp(4) })
}

fun LinearLayout.labeledFull(label: String, view: View) = block(labeled(context, label, view))

fun inputBg(context: Context): GradientDrawable = GradientDrawable().apply {
    cornerRadius = context.dp(8).toFloat()
    setStroke(context.dp(1), context.getColor(R.color.outline_strong))
}

fun Context.input(hint: String, secret: Boolean = false): EditText = EditText(this).apply {
    this.hint = hint
    typeface = Fonts.body
    setTextColor(getColor(R.color.text))
    background = inputBg(context)
    dp(10).let { setPadding(it, it, it, it) }
    // Secret fields use the password variation, so the text is masked; other fields allow several
    // lines.
    inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
}

fun Context.spinnerAdapter(items: List<String>): ArrayAdapter<String> =
    ArrayAdapter(this, android.R.layout.simple_spinner_item, items).apply {
        // The closed spinner shows simple_spinner_item, while rows in the open list use the
        // dropdown layout.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

/**
 * Unlike spinnerAdapter, this one sets no dropdown layout, since it feeds a plain list of rows.
 */
fun menuAdapter(context: Context, items: List<String>): ArrayAdapter<String> =
    ArrayAdapter(context, android.R.layout.simple_list_item_1, items)

/** Выпадающий список в рамке поля. */
fun spinnerField(context: Context, spinner: Spinner): View = LinearLayout(context).apply {
    // The spinner itself has no frame, so it is wrapped in a row that carries the same outline as
    // text inputs.
    background = inputBg(context)
    addView(spinner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
}

fun scrolled(context: Context, content: View): ScrollView = ScrollView(context).apply {
    // Content wraps its height inside the ScrollView, so a column taller than the screen scrolls
    // instead of being clipped.
    addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
}

/** Показать диалог; кнопки — цветом акцента. */
fun AlertDialog.showStyled() {
    // show() must come first, because the dialog's buttons only exist once it has been created;
    // getButton returns null for buttons the dialog does not have, which mapNotNull drops.
    show()
    listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
        .mapNotNull { getButton(it) }
        .forEach { it.setTextColor(context.getColor(R.color.accent)) }
}

fun alert(context: Context, message: String) =
    AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).create().showStyled()

fun Context.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
