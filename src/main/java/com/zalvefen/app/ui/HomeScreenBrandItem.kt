/*
 * Draws the header row of a lazy list item: a brand mark, a two-line title column, and a status
 * pill whose label and colour follow the observed run state. The row reads state.value during
 * composition, so it recomposes whenever the run state changes.
 */
package com.zalvefen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvefen.app.data.RunUiState

/**
 * The state is kept as a State holder, not as a copied value, so each composition sees the latest
 * RunUiState.
 */
internal class HomeScreenBrandItem(private val state: State<RunUiState>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Children run left to right and are centred vertically. The closing pill is sage only
        // while running; with running false and step 3 it shows the finished label on peach.
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            BrandMark()
            // weight(1f) gives the title column all the width left over after the mark and the
            // pill, which pushes the pill to the row's end.
            Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("奶白点击", color = ink, style = MaterialTheme.typography.headlineMedium)
                Text("AI 视觉识别 · 无障碍自动操作", color = muted, fontSize = 11.5.sp, letterSpacing = 0.4.sp, modifier = Modifier.padding(top = 2.dp))
            }
            // Status: running, finished once at least one step ran, otherwise idle
            Pill(
                if (state.value.running) "运行中" else if (state.value.step > 0) "已结束" else "待机",
                if (state.value.running) sage else peach, running = state.value.running
            )
        }
    }
}
