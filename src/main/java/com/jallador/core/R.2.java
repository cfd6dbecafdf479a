package com.jallador.core;

public final class R {
  private R() {}
}
