/*
 * Returns a bound reference that calls installUpdate on the given view model.
 */
package com.solberio.translator.ui

import com.solberio.translator.MainViewModel

fun installUpdateAction(viewModel: MainViewModel): () -> Unit = viewModel::installUpdate
