package com.draratix.mediate.adapters.adcolony;

public final class R {
}
