package com.evlalor.cashew;

public final class R {}
