/*
 * Lazy list item that wraps the home screen's card content in a GlassCard with 20 dp padding. It
 * passes along the setup flag, run state, elapsed text, navigation callbacks and context.
 */
package com.zalvefen.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.zalvefen.app.data.RunUiState

/**
 * configured and elapsed are fixed when the item is built, so new values need a new instance;
 * state is passed as a holder.
 */
internal class HomeScreenGlassCardItem(private val configured: Boolean, private val state: State<RunUiState>, private val elapsed: String, private val onGoPrompts: () -> Unit, private val onGoApi: () -> Unit, private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope) { GlassCard(padding = 20.dp, content = HomeScreenCardContent(configured, state, elapsed, onGoPrompts, onGoApi, context)) }
}
