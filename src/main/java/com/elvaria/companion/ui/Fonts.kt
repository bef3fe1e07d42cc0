/*
 * Loads five app typefaces once from bundled assets into a process-wide singleton, each face
 * independently, so one missing asset swaps only that face for a generic serif or sans-serif one.
 * init must run before any of the five lateinit faces is read, since reading one earlier throws
 * UninitializedPropertyAccessException. @Synchronized together with the initialized flag makes
 * repeat or concurrent calls return without loading again.
 */
package com.elvaria.companion.ui

import android.content.Context
import android.graphics.Typeface
import android.util.Log

/**
 * Loads the typefaces from assets. A face whose asset can't be loaded falls back to the generic
 * family (never crashes).
 */
object Fonts {
    private const val FONT_DISPLAY = "fonts/Literata-400.ttf" // serif
    private const val FONT_DISPLAY_BOLD = "fonts/Literata-600.ttf"
    private const val FONT_BODY = "fonts/Manrope-400.ttf" // sans
    private const val FONT_BODY_SEMIBOLD = "fonts/Manrope-600.ttf"
    private const val FONT_BODY_BOLD = "fonts/Manrope-700.ttf"

    lateinit var display: Typeface
        private set
    lateinit var displayBold: Typeface
        private set
    lateinit var body: Typeface
        private set
    lateinit var bodySemibold: Typeface
        private set
    lateinit var bodyBold: Typeface
        private set

    /**
     * Set only after all five faces are assigned, so later calls skip loading only once every face
     * holds a value.
     */
    private var initialized = false

    /** Idempotent. */
    @Synchronized
    fun init(context: Context) {
        if (initialized) return
        // The catch covers createFromAsset failing on a missing or unreadable asset; the warning
        // keeps the asset path, and the face still gets a generic value, so the property is never
        // left unassigned.
        display = try {
            Typeface.createFromAsset(context.assets, FONT_DISPLAY)
        } catch (e: Exception) {
            Log.w("Fonts", "Failed to load $FONT_DISPLAY", e)
            Typeface.SERIF
        }
        displayBold = try {
            Typeface.createFromAsset(context.assets, FONT_DISPLAY_BOLD)
        } catch (e: Exception) {
            Log.w("Fonts", "Failed to load $FONT_DISPLAY_BOLD", e)
            Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        body = try {
            Typeface.createFromAsset(context.assets, FONT_BODY)
        } catch (e: Exception) {
            Log.w("Fonts", "Failed to load $FONT_BODY", e)
            Typeface.SANS_SERIF
        }
        // The style flags of Typeface.create have no semibold, so this fallback is the same bold
        // sans face bodyBold falls back to.
        bodySemibold = try {
            Typeface.createFromAsset(context.assets, FONT_BODY_SEMIBOLD)
        } catch (e: Exception) {
            Log.w("Fonts", "Failed to load $FONT_BODY_SEMIBOLD", e)
            Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        bodyBold = try {
            Typeface.createFromAsset(context.assets, FONT_BODY_BOLD)
        } catch (e: Exception) {
            Log.w("Fonts", "Failed to load $FONT_BODY_BOLD", e)
            Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        initialized = true
    }
}
