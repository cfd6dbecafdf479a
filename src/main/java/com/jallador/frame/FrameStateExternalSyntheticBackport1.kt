/*
 * Declares a class with no members, fields or behaviour of its own.
 */
package com.jallador.frame

class `FrameState$$ExternalSyntheticBackport1`
