package com.draratix.mediate.adapters.applovin;

public final class R {
}
