/*
 * Returns a bound reference that calls startConversion on the given view model.
 */
package com.solberio.translator.ui

import com.solberio.translator.MainViewModel

fun startConversionAction(viewModel: MainViewModel): () -> Unit = viewModel::startConversion
