/*
 * Reacts to a pick in the AI step's provider list. It maps the position to a preset and acts only
 * when that preset differs from the wizard state's presetId. When leaving the invite preset, it
 * first wipes the invite inputs. It then stores the new id and redraws the step before
 * re-evaluating the next button.
 */
package com.elvaria.companion.ui

import android.view.View
import android.widget.AdapterView
import com.elvaria.companion.ai.ProviderPreset
import com.elvaria.companion.ai.ProviderProfile
import com.elvaria.companion.ai.ScholiiServer

class AiStepItemSelectedListener(
  private val options: List<ProviderPreset>,
  private val activity: WizardActivity
)
  : AdapterView.OnItemSelectedListener {

  override fun onItemSelected(p: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A position with no preset, such as 5 when there are four options, is ignored
                // without any change.
                val preset = options.getOrNull(position) ?: return
                if (preset.id != activity.state.presetId) {
                    // Leaving the invite preset: clear the invite-only key, model and
                    // URL, and forget a loaded profile that points at the invite server.
                    if (activity.state.presetId == WizardState.INVITE_PRESET_ID &&
                        preset.id != WizardState.INVITE_PRESET_ID
                    ) {
                        activity.apiKey = ""
                        activity.state.apiKey = ""
                        activity.model = ""
                        activity.customUrl = ""
                        activity.state.apiUrl = ""
                        // Only a loaded profile whose base URL is the invite server is dropped;
                        // any other loaded profile stays selected.
                        val loaded: ProviderProfile? = activity.profiles.firstOrNull { it.id == activity.profileId }
                        if (loaded != null && ScholiiServer.isServer(loaded.baseUrl)) {
                            activity.profileId = null
                        }
                    }
                    // The id is stored before renderBody and refreshNext run, so both see the new
                    // preset; WizardState.canNext reads presetId to decide whether an invite or a
                    // key is needed.
                    activity.state.presetId = preset.id
                    activity.renderBody()
                    activity.refreshNext()
                }
            }

  override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
