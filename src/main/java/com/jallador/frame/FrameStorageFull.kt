package com.jallador.frame

import java.io.IOException

/** The volume has no space left. */
class FrameStorageFull : IOException("Storage is full.")
