/*
 * Returns a bound reference that calls downloadUpdate on the given view model.
 */
package com.solberio.translator.ui

import com.solberio.translator.MainViewModel

fun downloadUpdateAction(viewModel: MainViewModel): () -> Unit = viewModel::downloadUpdate
