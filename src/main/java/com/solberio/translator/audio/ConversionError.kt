/*
 * An Exception subclass that carries only a message string and no cause.
 */
package com.solberio.translator.audio

class ConversionError(message: String) : Exception(message)
