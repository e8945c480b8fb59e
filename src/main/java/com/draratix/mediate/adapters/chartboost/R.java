package com.draratix.mediate.adapters.chartboost;

public final class R {
}
