/*
 * Returns a bound reference that calls dismissUpdatePrompt on the given view model.
 */
package com.solberio.translator.ui

import com.solberio.translator.MainViewModel

fun dismissUpdatePromptAction(viewModel: MainViewModel): () -> Unit = viewModel::dismissUpdatePrompt
