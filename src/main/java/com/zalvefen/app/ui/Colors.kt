package com.zalvefen.app.ui

import androidx.compose.ui.graphics.Color

// The app's palette: warm milk and ink with sage for progress, peach for idle and clay for stop
// and errors. milk and ink match the colour resources of the same name.
val ink = Color(0xFF3B3129)
val softInk = Color(0xFF574A3E)
val mochaInk = Color(0xFF7A6552)
val muted = Color(0xFF8C7D6C)
val sage = Color(0xFF7FA08A)
val sageDeep = Color(0xFF4F7A63)
val peach = Color(0xFFE8A87C)
val clay = Color(0xFFC0664A)
val milk = Color(0xFFFFFDF8)
val hairLine = Color(0x1F6B5B45)
