package com.jallador.core
