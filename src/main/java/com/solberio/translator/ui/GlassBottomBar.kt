/*
 * Draws a glass bottom bar over the given backdrop with two tabs, home at index 0 and about at
 * index 1, and each tab sends its own index to onSelected.
 */
package com.solberio.translator.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.kyant.backdrop.Backdrop
import com.solberio.translator.ui.liquid.LiquidBottomTab
import com.solberio.translator.ui.liquid.LiquidBottomTabs

/**
 * Both tabs use this shared tint for their icons and labels: cream at 58 percent opacity.
 */
private val glassTabContent = AppColors.cream.copy(alpha = 0.58f)

@Composable
fun GlassBottomBar(
    backdrop: Backdrop,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The selected index is passed in as a lambda, and tabsCount has to match the two tabs
    // declared below.
    LiquidBottomTabs(
        selectedTabIndex = { selectedIndex },
        onTabSelected = onSelected,
        backdrop = backdrop,
        tabsCount = 2,
        modifier = modifier,
    ) {
        LiquidBottomTab(onClick = { onSelected(0) }) {
            HomeGlyph(tint = glassTabContent)
            BasicText(text = "首页", style = textStyle(10.5f, FontWeight.Medium, glassTabContent, 13f))
        }
        LiquidBottomTab(onClick = { onSelected(1) }) {
            AboutGlyph(tint = glassTabContent)
            BasicText(text = "关于", style = textStyle(10.5f, FontWeight.Medium, glassTabContent, 13f))
        }
    }
}
