/*
 * Returns a bound reference that calls cancelConversion on the given view model.
 */
package com.solberio.translator.ui

import com.solberio.translator.MainViewModel

fun cancelConversionAction(viewModel: MainViewModel): () -> Unit = viewModel::cancelConversion
