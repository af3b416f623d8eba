/*
 * Collects a Unit flow and navigates to the "apps" route on each emitted value.
 */
package com.game.play.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/** On each emission, returns to the "apps" screen without stacking duplicate copies of it. */
internal class AppsNavigationCollector(private val nav: NavHostController) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        nav.navigate("apps") {
            // Pops the entries above "apps" but keeps "apps" itself, so no second copy is pushed.
            popUpTo("apps") { inclusive = false }
            launchSingleTop = true
        }
    }
}
