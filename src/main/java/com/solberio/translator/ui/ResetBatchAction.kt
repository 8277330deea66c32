/*
 * Returns a bound reference that calls resetBatch on the given view model.
 */
package com.solberio.translator.ui

import com.solberio.translator.MainViewModel

fun resetBatchAction(viewModel: MainViewModel): () -> Unit = viewModel::resetBatch
